/*
 * Runs the app's activity against real files under /data/misc on the host: each test writes the
 * flag, config, backup and settings files, starts the activity through Launch.start so it reads
 * them, presses buttons and checks file contents, permissions and view states. makeDirs and
 * removeFiles bracket every test. The settings file holds three lines: SSID, "WEP" or "-", and the
 * key.
 */
package net.dranenex.ROMSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ROMSettingsTest {
	static final String FLAG = "/data/misc/fullscreen/enable_fullscreen";
	static final String WPA = "/data/misc/wifi/wpa_supplicant.conf";
	static final String NORMAL = "/data/misc/wifi/adhoc_normal";
	static final String SETTINGS = "/data/misc/wifi/adhoc_settings";
	static final String NORMAL_CONF = "ctrl_interface=wlan0\nnetwork={\n    ssid=\"home\"\n}\n";
	/**
	 * Header the app is expected to write before the network block; tests append ssid, key and
	 * mode lines and the closing brace, and a config starting with it is shown as mode ADHOC.
	 */
	static final String ADHOC_HEAD = "# --ADHOC--\n"
			+ "ctrl_interface=/data/system/wpa_supplicant\n"
			+ "ctrl_interface_group=1000\nupdate_config=0\neapol_version=2\n"
			+ "ap_scan=2\nfast_reauth=1\n\nnetwork={\n";

	/**
	 * Set by each test from Launch.start; the view helpers below read from it.
	 */
	Activity activity;

	@Before
	public void makeDirs() {
		new File(FLAG).getParentFile().mkdirs();
		new File(WPA).getParentFile().mkdirs();
	}

	@After
	public void removeFiles() {
		// Files first, then directories deepest first, since File.delete only removes empty
		// directories; paths that are missing or not empty are left and the result is ignored.
		for (String path : new String[] { FLAG, WPA, NORMAL, SETTINGS,
				"/data/misc/fullscreen", "/data/misc/wifi", "/data/misc", "/data" })
			new File(path).delete();
	}

	static void write(String path, String text) throws Exception {
		Files.writeString(Path.of(path), text);
	}

	static String read(String path) throws Exception {
		return Files.readString(Path.of(path));
	}

	// Alleen de app als eigenaar en de groep mogen het lezen en schrijven
	static boolean ownedByApp(String path) throws Exception {
		// Compares the exact set 0660 and the owner uid; getAttribute returns a boxed Integer, so
		// equals against the boxed myUid compares values.
		return Files.getPosixFilePermissions(Path.of(path))
				.equals(PosixFilePermissions.fromString("rw-rw----"))
				&& Files.getAttribute(Path.of(path), "unix:uid")
						.equals(android.os.Process.myUid());
	}

	boolean enabled(int id) {
		return activity.findViewById(id).isEnabled();
	}

	CheckBox box(int id) {
		return (CheckBox) activity.findViewById(id);
	}

	TextView text(int id) {
		return (TextView) activity.findViewById(id);
	}

	// Drukt een knop zoals een gebruiker: een uitgeschakelde knop kan niet
	void press(int id) {
		// The click listener runs before performClick returns, which the file checks right after
		// each press depend on.
		assertTrue(enabled(id));
		activity.findViewById(id).performClick();
	}

	@Test
	public void launchShowsStoredSettingsAndMode() throws Exception {
		write(FLAG, "");
		write(WPA, ADHOC_HEAD + "}\n");
		write(NORMAL, NORMAL_CONF);
		write(SETTINGS, "cafe\nWEP\n12345\n");
		activity = Launch.start();
		assertTrue(box(R.id.checkbox_fullscreen).isChecked());
		assertEquals("cafe", text(R.id.entry_ssid).getText().toString());
		assertTrue(box(R.id.checkbox_wep).isChecked());
		assertEquals("12345", text(R.id.entry_wepkey).getText().toString());
		assertEquals("ADHOC", text(R.id.label_currentmode).getText().toString());
		assertTrue(enabled(R.id.button_adnormal));
		assertTrue(enabled(R.id.button_adadhoc));
		assertFalse(enabled(R.id.button_adbackup));

		// State is read at startup, so the files change before a second activity is started in the
		// same test.
		new File(FLAG).delete();
		new File(NORMAL).delete();
		write(WPA, NORMAL_CONF);
		// A "-" second line leaves WEP unchecked, and the empty third line gives an empty key.
		write(SETTINGS, "cafe\n-\n\n");
		activity = Launch.start();
		assertFalse(box(R.id.checkbox_fullscreen).isChecked());
		assertFalse(box(R.id.checkbox_wep).isChecked());
		assertEquals("Normal", text(R.id.label_currentmode).getText().toString());
		assertFalse(enabled(R.id.button_adnormal));
		assertFalse(enabled(R.id.button_adadhoc));
		assertTrue(enabled(R.id.button_adbackup));
	}

	@Test
	public void saveCreatesAndDeletesFullscreenFlag() throws Exception {
		activity = Launch.start();
		CheckBox fullscreen = box(R.id.checkbox_fullscreen);
		fullscreen.setChecked(true);
		press(R.id.button_save);
		assertTrue(new File(FLAG).exists());
		assertTrue(fullscreen.isChecked());

		fullscreen.setChecked(false);
		press(R.id.button_save);
		assertFalse(new File(FLAG).exists());
		assertFalse(fullscreen.isChecked());
	}

	@Test
	public void backupCopiesNormalConfig() throws Exception {
		write(WPA, NORMAL_CONF);
		write(SETTINGS, "cafe\n-\n\n");
		activity = Launch.start();
		press(R.id.button_adbackup);
		// Backup resets the config to 0660 owned by the app, copies it verbatim and then enables
		// the switch to ad-hoc.
		assertTrue(ownedByApp(WPA));
		assertEquals(NORMAL_CONF, read(NORMAL));
		assertTrue(enabled(R.id.button_adadhoc));
	}

	@Test
	public void saveAdhocWritesSettingsAndRewritesAdhocConfig() throws Exception {
		write(WPA, NORMAL_CONF);
		activity = Launch.start();
		text(R.id.entry_ssid).setText("cafe");
		box(R.id.checkbox_wep).setChecked(true);
		text(R.id.entry_wepkey).setText("12345");
		press(R.id.button_adsave);
		assertEquals("cafe\nWEP\n12345\n", read(SETTINGS));
		// In normal mode saving stores only the settings file and leaves the config untouched.
		assertEquals(NORMAL_CONF, read(WPA));

		write(WPA, ADHOC_HEAD + "}\n");
		text(R.id.entry_ssid).setText("bar");
		box(R.id.checkbox_wep).setChecked(false);
		press(R.id.button_adsave);
		// With WEP off the key is still kept in the settings file but left out of the rewritten
		// network block.
		assertEquals("bar\n-\n12345\n", read(SETTINGS));
		assertEquals(ADHOC_HEAD + "    ssid=\"bar\"\n    key_mgmt=NONE\n    mode=1\n}\n",
				read(WPA));
	}

	@Test
	public void switchToAdhocWritesConfigWithWepOnlyWhenChecked() throws Exception {
		write(WPA, NORMAL_CONF);
		write(NORMAL, NORMAL_CONF);
		write(SETTINGS, "cafe\nWEP\n12345\n");
		activity = Launch.start();
		press(R.id.button_adadhoc);
		assertTrue(ownedByApp(WPA));
		// With WEP checked, auth_alg and wep_key0 lines go between key_mgmt and mode; the second
		// press below shows them dropped when unchecked.
		assertEquals(ADHOC_HEAD + "    ssid=\"cafe\"\n    key_mgmt=NONE\n"
				+ "    auth_alg=OPEN SHARED\n    wep_key0=12345\n    mode=1\n}\n", read(WPA));
		assertEquals("ADHOC", text(R.id.label_currentmode).getText().toString());
		assertFalse(enabled(R.id.button_adbackup));

		box(R.id.checkbox_wep).setChecked(false);
		press(R.id.button_adadhoc);
		assertEquals(ADHOC_HEAD + "    ssid=\"cafe\"\n    key_mgmt=NONE\n    mode=1\n}\n",
				read(WPA));
	}

	@Test
	public void switchToNormalRestoresBackup() throws Exception {
		write(WPA, ADHOC_HEAD + "}\n");
		write(NORMAL, NORMAL_CONF);
		write(SETTINGS, "cafe\n-\n\n");
		activity = Launch.start();
		press(R.id.button_adnormal);
		assertTrue(ownedByApp(WPA));
		// The backup's content replaces the config byte for byte, with permissions reset as in the
		// other switches.
		assertEquals(NORMAL_CONF, read(WPA));
		assertEquals("Normal", text(R.id.label_currentmode).getText().toString());
	}
}
