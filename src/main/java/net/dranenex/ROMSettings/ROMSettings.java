/*
 * Android settings screen that toggles a fullscreen marker file and swaps the Wi-Fi supplicant
 * config between a saved normal copy and a generated ad-hoc one. onCreate reads the current state
 * through updateFullscreen and updateAdhoc, then wires the buttons, and every ad-hoc action calls
 * updateAdhoc again afterwards. The shared state is only files under /data/misc: the
 * enable_fullscreen marker, the adhoc_normal backup, the three-line adhoc_settings file, and
 * wpa_supplicant.conf, whose first line tells which mode is active. Every path that touches
 * wpa_supplicant.conf first runs su to hand that file to the app's uid with mode 660, so the app's
 * own reads and writes can succeed.
 */
package net.dranenex.ROMSettings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ROMSettings extends Activity {

	// Kopieer functie
	private static void copyFile(String srFile, String dtFile) {
		File f1 = new File(srFile);
		File f2 = new File(dtFile);
		// Try-with-resources closes both streams even when a read or write throws; opening the
		// destination truncates it.
		try (InputStream in = new FileInputStream(f1);
				OutputStream out = new FileOutputStream(f2)) {
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (FileNotFoundException ex) {
			System.out.println(ex.getMessage());
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}

	// Fullscreen opvragen
	private void updateFullscreen() {
		// The checkbox mirrors only whether the marker file exists; its contents are never read.
		CheckBox checkbox = (CheckBox) findViewById(R.id.checkbox_fullscreen);
		File bestand = new File("/data/misc/fullscreen/enable_fullscreen");
		checkbox.setChecked(bestand.exists());
	}

	// In adhoc mode?
	private boolean isHuidigeModeAdhoc() {
		boolean result = false;
		File WPABestand = new File("/data/misc/wifi/wpa_supplicant.conf");
		if (WPABestand.exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(
						WPABestand));
				String eersteRegel = br.readLine();
				br.close();
				result = eersteRegel != null && eersteRegel.contains("--ADHOC--");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	// Verandert naar adhoc
	private void switchAdhoc() {
		// Feeds commands to su's stdin, where exit ends the shell, and waitFor blocks until it is
		// done, so the ownership change is in place before the FileWriter below opens the file. If
		// su fails, the exception is printed and the write is still attempted.
		try {
			Process p = Runtime.getRuntime().exec("su");
			DataOutputStream pOut = new DataOutputStream(p.getOutputStream());
			pOut.writeBytes("chown " + android.os.Process.myUid()
					+ " /data/misc/wifi/wpa_supplicant.conf\n"
					+ "chmod 660 /data/misc/wifi/wpa_supplicant.conf\n"
					+ "exit\n");
			pOut.flush();
			p.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		File WPABestand = new File("/data/misc/wifi/wpa_supplicant.conf");
		try {
			// FileWriter truncates, so the whole current config is replaced; the normal one
			// survives only if the backup button copied it to adhoc_normal first.
			BufferedWriter br = new BufferedWriter(new FileWriter(WPABestand));
			CheckBox cb_wep = (CheckBox) findViewById(R.id.checkbox_wep);
			EditText et_wepkey = (EditText) findViewById(R.id.entry_wepkey);
			EditText et_ssid = (EditText) findViewById(R.id.entry_ssid);
			// Begin schrijven
			br.write("# --ADHOC--\n");
			br.write("ctrl_interface=/data/system/wpa_supplicant\n");
			br.write("ctrl_interface_group=1000\n");
			br.write("update_config=0\n");
			br.write("eapol_version=2\n");
			br.write("ap_scan=2\n");
			br.write("fast_reauth=1\n");
			br.write("\n");
			br.write("network={\n");
			br.write("    ssid=\"" + et_ssid.getText() + "\"\n");
			br.write("    key_mgmt=NONE\n");
			// Without the WEP checkbox the network is open with key_mgmt=NONE. The key is written
			// unquoted, which wpa_supplicant reads as hex digits.
			if (cb_wep.isChecked()) {
				br.write("    auth_alg=OPEN SHARED\n");
				br.write("    wep_key0=" + et_wepkey.getText() + "\n");
			}
			// In wpa_supplicant's network block, mode=1 selects IBSS, that is ad-hoc.
			br.write("    mode=1\n");
			br.write("}\n");
			// Eindig schrijven
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fills the form from adhoc_settings, then sets which buttons may be used and the mode label.
	 */
	private void updateAdhoc() {
		// Verkrijg alle objecten
		Button b_normal = (Button) findViewById(R.id.button_adnormal);
		Button b_adhoc = (Button) findViewById(R.id.button_adadhoc);
		Button b_backup = (Button) findViewById(R.id.button_adbackup);
		TextView l_currentmode = (TextView) findViewById(R.id.label_currentmode);
		// Verkrijg bestanden
		File adhocNormalBestand = new File("/data/misc/wifi/adhoc_normal");
		File adhocSettingsBestand = new File("/data/misc/wifi/adhoc_settings");
		boolean adhocNormalBestaat = adhocNormalBestand.exists();
		boolean adhocSettingsBestaat = false;

		// Lees adhoc instellingen uit
		if (adhocSettingsBestand.exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(
						adhocSettingsBestand));
				// Reads the three-line format the save button writes: ssid, "WEP" or "-", key. For
				// example, "home", "-", "abc" gives ssid home, key abc and an unchecked WEP box.
				String ssid = br.readLine();
				String wep = br.readLine();
				String wepkey = br.readLine();
				br.close();
				// Verkrijg instellingen
				CheckBox cb_wep = (CheckBox) findViewById(R.id.checkbox_wep);
				EditText et_wepkey = (EditText) findViewById(R.id.entry_wepkey);
				EditText et_ssid = (EditText) findViewById(R.id.entry_ssid);
				// Vul instellingen in
				et_ssid.setText(ssid);
				et_wepkey.setText(wepkey);
				cb_wep.setChecked(!wep.contains("-"));
				// Bestand is juist ingelezen
				adhocSettingsBestaat = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Mag men wijzigen?
		if (!adhocSettingsBestaat || !adhocNormalBestaat) {
			b_normal.setEnabled(false);
			b_adhoc.setEnabled(false);
		} else {
			b_normal.setEnabled(true);
			b_adhoc.setEnabled(true);
		}
		// Misschien is adhoc nu al actief
		if (isHuidigeModeAdhoc()) {
			b_backup.setEnabled(false);
			l_currentmode.setText("ADHOC");
		} else {
			b_backup.setEnabled(true);
			l_currentmode.setText("Normal");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call, including those in the update
		// methods below.
		setContentView(R.layout.main);

		// Opdaten bijwerken
		updateFullscreen();
		updateAdhoc();

		// Een listener op het opslaan button voegen
		Button button = (Button) findViewById(R.id.button_save);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox checkbox = (CheckBox) findViewById(R.id.checkbox_fullscreen);
				File bestand = new File(
						"/data/misc/fullscreen/enable_fullscreen");
				// The file is touched only when its state differs from the checkbox, and the
				// checkbox is then reread from disk so it shows the real result if the create or
				// delete failed.
				if (checkbox.isChecked()) {
					if (!bestand.exists()) {
						try {
							bestand.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
						updateFullscreen();
					}
				} else {
					if (bestand.exists()) {
						bestand.delete();
						updateFullscreen();
					}
				}
			}
		});
		// Een listener op het maak backup van normale instel. button voegen
		Button button_backupnormal = (Button) findViewById(R.id.button_adbackup);
		button_backupnormal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The ownership change must come first so that the app can read the config it
				// copies to adhoc_normal.
				try {
					Process p = Runtime.getRuntime().exec("su");
					DataOutputStream pOut = new DataOutputStream(p
							.getOutputStream());
					pOut.writeBytes("chown " + android.os.Process.myUid()
							+ " /data/misc/wifi/wpa_supplicant.conf\n"
							+ "chmod 660 /data/misc/wifi/wpa_supplicant.conf\n"
							+ "exit\n");
					pOut.flush();
					p.waitFor();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				copyFile("/data/misc/wifi/wpa_supplicant.conf",
						"/data/misc/wifi/adhoc_normal");
				updateAdhoc();
			}
		});

		// Een listener op het adhoc instellingen opslaan button voegen
		Button button_saveadhoc = (Button) findViewById(R.id.button_adsave);
		button_saveadhoc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				File adhocSettingsBestand = new File(
						"/data/misc/wifi/adhoc_settings");
				try {
					BufferedWriter br = new BufferedWriter(new FileWriter(
							adhocSettingsBestand));
					CheckBox cb_wep = (CheckBox) findViewById(R.id.checkbox_wep);
					EditText et_wepkey = (EditText) findViewById(R.id.entry_wepkey);
					EditText et_ssid = (EditText) findViewById(R.id.entry_ssid);
					// Begin schrijven
					br.write(et_ssid.getText() + "\n");
					if (cb_wep.isChecked()) {
						br.write("WEP\n");
					} else {
						br.write("-\n");
					}
					br.write(et_wepkey.getText() + "\n");
					// Eindig schrijven
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// When ad-hoc is already active, the config is regenerated at once so it uses the
				// new values; in normal mode they are only stored.
				if (isHuidigeModeAdhoc())
					switchAdhoc();
				updateAdhoc();
			}
		});

		// Een listener op het wissel naar adhoc button voegen
		Button button_switchadhoc = (Button) findViewById(R.id.button_adadhoc);
		button_switchadhoc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Overwrites the active config with the form's current values, whether or not they
				// were saved.
				switchAdhoc();
				updateAdhoc();
			}
		});

		// Een listener op het wissel naar normaal button voegen
		Button button_switchnormal = (Button) findViewById(R.id.button_adnormal);
		button_switchnormal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Restores normal mode by taking ownership and then copying the backup over the
				// active config, which removes the ad-hoc marker line.
				try {
					Process p = Runtime.getRuntime().exec("su");
					DataOutputStream pOut = new DataOutputStream(p
							.getOutputStream());
					pOut.writeBytes("chown " + android.os.Process.myUid()
							+ " /data/misc/wifi/wpa_supplicant.conf\n"
							+ "chmod 660 /data/misc/wifi/wpa_supplicant.conf\n"
							+ "exit\n");
					pOut.flush();
					p.waitFor();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				copyFile("/data/misc/wifi/adhoc_normal",
						"/data/misc/wifi/wpa_supplicant.conf");
				updateAdhoc();
			}
		});
	}
}
