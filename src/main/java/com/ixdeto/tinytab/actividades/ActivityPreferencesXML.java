/*
 * A settings screen that binds an XML-defined preference hierarchy to the shared-preferences file
 * of the current profile, or to a default file when there is none. onCreate finds the preferences
 * it needs and attaches click and change handlers to them. It fills their summaries through
 * actualiza and then registers itself so that every later change reruns actualiza, until onDestroy
 * unregisters it. Directory pickers and Bluetooth device pickers are launched for a result, and
 * onActivityResult writes the chosen path or address back according to the request code: 0 for
 * directories, 9119 and 91919 for devices. The field tipo carries which directory field launched
 * the picker over to the result.
 */
package com.ixdeto.tinytab.actividades;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.att.preference.colorpicker.ColorPickerPreference;
import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.misviews.ViewCursor;
import com.ixdeto.tinytab.utilidades.PrefManager;

import java.io.File;

/**
 * Besides the screen itself, the class holds public key strings; those used here must equal keys
 * in the preferences_tynyloc resource, because findPreference looks them up by key and the result
 * is used without a null check.
 */
public class ActivityPreferencesXML extends PreferenceActivity implements OnSharedPreferenceChangeListener {

  /**
   * Each path constant starts and ends with a slash, so it can sit between a storage root and a
   * file name, as save and restore do: sdcard + "/tinytab/preferences/" + file name.
   */
  public static final String PREF_PATH_MAPS = "/tinytab/mapfiles/";
  public static final String PREF_PATH_CACHEDB = "/tinytab/.cache/";
  public static final String PREF_PATH_CACHES = "/tinytab/geocaches/";
  public static final String PREF_PATH_CURSORS = "/tinytab/cursors/";
  public static final String PREF_PATH_TRACKS = "/tinytab/tracklogs/";
  public static final String PREF_PATH_PREFS = "/tinytab/preferences/";

  public static final String PREFS_FIRST_TIME = "first_time0_9_1";

  public static final String PREFS_GOOGLE_CACHEMIN = "cache_min";
  public static final String PREFS_GOOGLE_CACHEMAX = "cache_max";

  public static final String PREFS_GPS_EXTRETRY = "gps_extretry";
  public static final String PREFS_GPS_NEMEAON = "gps_nmea";

  public static final String PREFS_MMT_AUTO = "mapmytracks_auto";
  public static final String PREFS_MMT_PRIPUB = "mapmytracks_pripub";
  public static final String PREFS_MMT_ACT = "mapmytracks_act";

  public static final String PREFS_APP_GPS_TIME = "gps_time";
  public static final String PREFS_APP_GPS_DIST = "gps_dist";
  public static final String PREFS_APP_ALT_CORR = "gpsAltCorrection";
  public static final String PREFS_APP_GPS_PRECISION = "gps_precision";
  public static final String PREFS_APP_SAVEGPX = "app_autogpx";
  public static final String PREFS_APP_SAVEKML = "app_autokml";
  public static final String PREFS_APP_AUTODIST = "app_autodist";

  public static final String PREFS_APP_TRACKBALL = "app_trackball";

  public static final String PREFS_APP_GPS_MAC = "externalGps";
  public static final String PREFS_APP_GPS_DIST_WPT = "gps_dist_wpt";
  public static final String PREFS_APP_GPS_DIST_RUTA = "gps_dist_ruta";
  public static final String PREFS_APP_EMAIL = "app_email";
  public static final String PREFS_APP_AUTO = "app_auto";
  public static final String PREFS_APP_SONIDO_WPT = "app_sonido_wpt";
  public static final String PREFS_APP_AUTOTIME = "app_autotime";
  public static final String PREFS_APP_BK = "app_autobk";
  public static final String PREFS_APP_AUTOSAVE = "app_autosave";
  public static final String PREFS_APP_AUTOSCROLL = "autoscroll";
  public static final String PREFS_APP_AUTOLOADMAP = "app_autoloadmap";
  public static final String PREFS_APP_AUTOROTATION = "app_autorotation";
  public static final String PREFS_APP_NOSTATUSBAR = "app_nostatusbar";
  public static final String PREFS_APP_ALWCOMPASS = "app_alw_compass";
  public static final String PREFS_APP_ALW_LOCK = "app_alw_lock";
  public static final String PREFS_APP_LOCALE = "app_locale";
  public static final String PREFS_APP_ROUTE_DIR = "dir_routes";
  public static final String PREFS_APP_CALIBRATION_DIR = "dir_calibration";
  public static final String PREFS_APP_CURSOR_DIR = "dir_cursor";
  public static final String PREFS_APP_CACHES_DIR = "dir_caches";
  public static final String PREFS_APP_NIGHT = "night_mode";
  public static final String PREFS_APP_DEF_MAP = "app_def_map_mode";
  public static final String PREFS_APP_DEF_WPT_SORT = "app_def_sort_wpt_mode";
  public static final String PREFS_APP_DEFZOOM = "app_prezoom";
  public static final String PREFS_APP_ZOOMAUTO = "app_zoomautoload";
  public static final String PREFS_APP_CURSOR = "app_def_cursor_mode";
  public static final String PREFS_APP_VIBRA = "app_vibra";
  public static final String PREFS_APP_LED = "app_led";
  public static final String PREFS_APP_WAKE_SCREEN = "app_wake_screen";
  public static final String PREFS_APP_ZOOMCENTER = "app_zoom_center";
  public static final String PREFS_APP_ZOOMVOL = "app_zoom_vol";
  public static final String PREFS_APP_ZOOMKEYS = "app_zoom_keys";
  public static final String PREFS_APP_ZOOMPINCH = "app_zoom_pinch";

  public static final String PREFS_APP_WPT_AUTO = "app_wpt_auto";
  public static final String PREFS_APP_WPT_FIRST = "app_wpt_first";
  public static final String PREFS_APP_WPT_PIN = "app_wpt_pin";

  public static final String PREFS_APP_GRUESO_TRACK = "grueso_path";
  public static final String PREFS_APP_GRUESO_ROUTE = "grueso_route";
  public static final String PREFS_APP_COLOR_TRACK_ACT = "color_trk_act_";
  public static final String PREFS_APP_COLOR_TRACK_ACT2 = "color_trk_act2_";
  public static final String PREFS_APP_COLOR_TRACK_OLD = "color_trk_old_";
  public static final String PREFS_APP_COLOR_LET = "color_letter_";

  public static final String PREFS_UNITS_DIST = "units_dist";
  public static final String PREFS_UNITS_SPEED = "units_speed";
  public static final String PREFS_UNITS_ALT = "units_alt";
  public static final String PREFS_UNITS_COORD = "units_coord";

  public static final String PREFS_DASH_SPEED = "dashboard_speed";
  public static final String PREFS_DASH_AVGSPEED = "dashboard_avgspped";
  public static final String PREFS_DASH_MAXSPEED = "dashboard_vmax";
  public static final String PREFS_DASH_ALT = "dashboard_altitude";
  public static final String PREFS_DASH_TIME = "dashboard_time";
  public static final String PREFS_DASH_COORD = "dashboard_coord";
  public static final String PREFS_DASH_DIST = "dashboard_distance";
  public static final String PREFS_DASH_UPALT = "dashboard_upalt";
  public static final String PREFS_DASH_DOWNALT = "dashboard_downalt";
  public static final String PREFS_DASH_ETA = "dashboard_ete";
  public static final String PREFS_DASH_ETE = "dashboard_eta";
  public static final String PREFS_DASH_PRECISION = "dashboard_precision";
  public static final String PREFS_DASH_PERCENT = "dashboard_percent";
  public static final String PREFS_DASH_RUMBOPOI = "dashboard_rumbopoi";
  public static final String PREFS_DASH_TOTALES = "dashboard_totales";
  public static final String PREFS_DASH_MUEVECURSOR = "dashboard_mueve_cursor";
  public static final String PREFS_DASH_CIRCLE = "dashboard_precision_circle";
  public static final String PREFS_DASH_COLORDASH = "dashboard_colordash";
  public static final String PREFS_DASH_FONDODASH = "dashboard_fondodash";
  public static final String PREFS_DASH_INCL = "dashboard_icl";
  public static final String PREFS_DASH_COMPASS = "dashboard_compass";
  public static final String PREFS_DASH_VIEWER = "dashboard_viewer";
  public static final String PREFS_DASH_SCALE = "dashboard_scale";
  public static final String PREFS_DASH_LETTERSIZE = "dashboard_letersize";
  public static final String PREFS_DASH_ZOOM = "dashboard_zoom";
  public static final String PREFS_DASH_OLD_TRK = "dashboard_old_trk";
  public static final String PREFS_DASH_NAME = "dashboard_name";
  public static final String PREFS_DASH_HIDE = "dashboard_hide";
  public static final String PREFS_DASH_AUTOHIDE = "dashboard_autohide";
  public static final String PREFS_DASH_SIDEBUT = "dashboard_autohide_lat";
  public static final String PREFS_DASH_UPBUT = "dashboard_autohide_up";
  public static final String PREFS_DASH_BOTON = "botonator";
  public static final String PREFS_DASH_HEAD = "dashboard_header";
  public static final String PREFS_DASH_WPTNAME = "dashboard_wptname";
  public static final String PREFS_DASH_DATUM = "dashboard_datum";
  public static final String PREFS_DASH_ROUTE = "dashboard_route";
  public static final String PREFS_DASH_UPPER = "dashboard_upper";
  public static final String PREFS_DASH_UPPER_L = "dashboard_upper_left";
  public static final String PREFS_DASH_UPPER_R = "dashboard_upper_right";
  public static final String PREFS_DASH_UPPER_C = "dashboard_upper_center";
  public static final String PREFS_DASH_TMG = "dashboard_tmg";
  public static final String PREFS_DASH_VMG = "dashboard_vmg";
  public static final String PREFS_DASH_SUN = "dashboard_sun";
  public static final String PREFS_DASH_SUNSET = "dashboard_sunset";
  public static final String PREFS_DASH_SUNRISE = "dashboard_sunrise";
  public static final String PREFS_DASH_DASH2 = "dashboard_dash2";
  public static final String PREFS_DASH_SHOW_DIST_ULT = "dashboard_show_dist_ult";
  public static final String PREFS_DASH_LARGOS = "dashboard_largos";
  public static final String PREFS_DASH_DELAY = "dashboard_delay";

  public static final String PREFS_DASH_DISTWPTEND = "dashboard_distwptend";
  public static final String PREFS_DASH_ETEWPTEND = "dashboard_etewptend";
  public static final String PREFS_DASH_DISTGEOCACHE = "dashboard_distgeocache";
  public static final String PREFS_DASH_ETAWPTEND = "dashboard_etawptend";
  public static final String PREFS_DASH_HEART = "dashboard_bpm";
  public static final String PREFS_DASH_HEARTMIN = "dashboard_bpmmin";
  public static final String PREFS_DASH_HEARTMAX = "dashboard_bpmmax";
  public static final String PREFS_DASH_HEARTMED = "dashboard_bpmmed";
  public static final String PREFS_DASH_HEARTBAT = "dashboard_bpmbat";
  public static final String PREFS_HR_MAC = "heartMonitor";

  public static final String PREFS_DASH_SKIN_BOTON = "skin_botonera";

  public static final String PREFS_UI_OLD = "dashboard_old";

  /**
   * References to preferences found once in onCreate; actualiza reads them on every change and the
   * directory listener compares against them by identity, so all must be assigned before actualiza
   * first runs.
   */
  private ListPreference lprefVel, lprefAlt, lprefDist, lprefCoord;
  private ListPreference lprefPrecision;
  private ListPreference lprefGrueso, lprefGruesoRuta;
  private ListPreference lprefAuto;
  private ListPreference lprefAutomap;
  private ListPreference lprefMinDist, lprefMinTime;
  private ListPreference lprefMinDistWpt, lprefMinDistRuta;
  private ListPreference lprefUpDbL, lprefUpDbR, lprefUpDbC;
  private ListPreference lprefCursor;
  private ListPreference lprefDefWpt;
  private ListPreference lprefZoom;
  private EditTextPreference etMapas, etRutas, etCursor, etCaches, etAutoSave, etAutoBk, etNight, etAlt;
  private PreferenceScreen psExtGps;
  private PreferenceScreen psHeartMonitor;
  /**
   * Which directory field the open picker belongs to: "mapas", "rutas", "caches" or "cursor". It
   * is set when the picker starts and read when its result arrives, and is null until then unless
   * restored from saved state.
   */
  private String tipo;
  private ListPreference lprefDefMap;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    // The AppStatus singleton supplies the locale, the current profile name and the storage root,
    // and also serves as the Context for the toasts below.
    final AppStatus st = AppStatus.getInstance();
    st.setLocale();
    // The file name must be set before addPreferencesFromResource, because preferences take their
    // SharedPreferences from the manager when they are attached; set later, they would read and
    // write the default-named file.
    if (st.perfilActual != null) {
      getPreferenceManager().setSharedPreferencesName(st.perfilActual);
    } else {
      getPreferenceManager().setSharedPreferencesName(PrefManager.DEF_PREF);
    }
    addPreferencesFromResource(R.xml.preferences_tynyloc);

    // The picker result can arrive after the activity has been re-created, so tipo is restored
    // here to keep onActivityResult able to tell which field to fill.
    if (savedInstanceState != null) {
      tipo = savedInstanceState.getString("tipo");
    }

    // The key must exist in the resource, or findPreference returns null and the chained call
    // throws.
    getPreferenceScreen().findPreference("customDatums")
        .setOnPreferenceClickListener(new OnPreferenceClickListener() {

          @Override
          public boolean onPreferenceClick(Preference preference) {
            // Returning true marks the click as handled; the long toast confirms the reset.
            PrefManager.resetDatums();
            Toast.makeText(st, R.string.datums_reseted, Toast.LENGTH_LONG).show();
            return true;
          }
        });

    getPreferenceScreen().findPreference("pref_pref_save")
        .setOnPreferenceClickListener(new OnPreferenceClickListener() {

          @Override
          public boolean onPreferenceClick(Preference preference) {
            // The export target is the storage root, then PREF_PATH_PREFS, then a file name taken
            // from a string resource; the boolean result decides which toast is shown.
            boolean ok = PrefManager.exportPrefs(st.sdcard + PREF_PATH_PREFS
                + ActivityPreferencesXML.this.getString(R.string.comp_prefs));
            if (ok) {
              Toast.makeText(st, R.string.pref_saved_ok, Toast.LENGTH_LONG).show();
            } else {
              Toast.makeText(st, R.string.pref_saved_ko, Toast.LENGTH_LONG).show();
            }

            return true;
          }
        });
    getPreferenceScreen().findPreference("pref_pref_restore")
        .setOnPreferenceClickListener(new OnPreferenceClickListener() {

          @Override
          public boolean onPreferenceClick(Preference preference) {
            // Restore reads the same path that save writes, so a restore after a save on the same
            // device reads back that file.
            boolean ok = PrefManager.importPrefs(st.sdcard + PREF_PATH_PREFS
                + ActivityPreferencesXML.this.getString(R.string.comp_prefs));
            if (ok) {
              Toast.makeText(st, R.string.pref_restored_ok, Toast.LENGTH_LONG).show();
              // The screen is built again, so that it shows the restored values.
              recreate();
            } else {
              Toast.makeText(st, R.string.pref_restored_ko, Toast.LENGTH_LONG).show();
            }

            return true;
          }
        });

    getPreferenceScreen().findPreference("pref_pref_perfil")
        .setOnPreferenceClickListener(new OnPreferenceClickListener() {

          @Override
          public boolean onPreferenceClick(Preference preference) {
            // finish() closes this screen, so returning from the profile screen does not land on
            // settings that are still bound to the previous file.
            Intent i = new Intent(ActivityPreferencesXML.this, ActivityProfiles.class);
            startActivity(i);
            ActivityPreferencesXML.this.finish();
            return true;
          }
        });

    // Both Bluetooth addresses are picked in DeviceListActivity; results come back as 9119/91919.
    psExtGps = (PreferenceScreen) findPreference(PREFS_APP_GPS_MAC);
    psHeartMonitor = (PreferenceScreen) findPreference(PREFS_HR_MAC);
    OnPreferenceClickListener startBT = new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // One listener serves both screens, and the request code is chosen by identity: psExtGps
        // gets 9119, and any other preference given this listener gets 91919.
        startActivityForResult(new Intent(ActivityPreferencesXML.this, DeviceListActivity.class),
            preference == psExtGps ? 9119 : 91919);
        return true;
      }
    };
    psExtGps.setOnPreferenceClickListener(startBT);
    psHeartMonitor.setOnPreferenceClickListener(startBT);

    lprefCursor = (ListPreference) getPreferenceScreen().findPreference(PREFS_APP_CURSOR);
    // The value list is built from the entry count, so getEntries must be called after setEntries
    // here; ListPreference finds the entry shown for a stored value by its position in the value
    // list.
    lprefCursor.setEntries(ViewCursor.getOpciones());
    lprefCursor.setEntryValues(ViewCursor.buildEntries(lprefCursor.getEntries().length));

    // newValue goes through String.valueOf and then Integer.valueOf, so it must print as a decimal
    // integer, or a NumberFormatException is thrown. The summary shows the convertToARGB form of
    // that number, and returning true lets the new value be stored.
    ColorPickerPreference color = (ColorPickerPreference) findPreference(PREFS_APP_COLOR_TRACK_ACT);
    color.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        preference.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue))));

        return true;
      }
    });

    // Same summary update as the active-track color, for the older-track color picker.
    color = (ColorPickerPreference) findPreference(PREFS_APP_COLOR_TRACK_OLD);
    color.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        preference.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue))));

        return true;
      }
    });

    // Same summary update again, for the letter color picker.
    color = (ColorPickerPreference) findPreference(PREFS_APP_COLOR_LET);
    color.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        preference.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue))));

        return true;
      }
    });


    // Plain lookups for actualiza; a key that is missing from the resource leaves a null field,
    // and actualiza would then throw on its first call.
    lprefGrueso = (ListPreference) getPreferenceScreen().findPreference(PREFS_APP_GRUESO_TRACK);

    lprefGruesoRuta = (ListPreference) getPreferenceScreen().findPreference(PREFS_APP_GRUESO_ROUTE);

    lprefVel = (ListPreference) getPreferenceScreen().findPreference(PREFS_UNITS_SPEED);

    lprefAlt = (ListPreference) getPreferenceScreen().findPreference(PREFS_UNITS_ALT);

    lprefDist = (ListPreference) getPreferenceScreen().findPreference(PREFS_UNITS_DIST);

    lprefCoord = (ListPreference) getPreferenceScreen().findPreference(PREFS_UNITS_COORD);


    lprefAuto = (ListPreference) getPreferenceScreen().findPreference(PREFS_APP_AUTOSCROLL);

    lprefAutomap = (ListPreference) getPreferenceScreen().findPreference(PREFS_APP_AUTOLOADMAP);

    etMapas = (EditTextPreference) getPreferenceScreen().findPreference(PREFS_APP_CALIBRATION_DIR);

    etRutas = (EditTextPreference) getPreferenceScreen().findPreference(PREFS_APP_ROUTE_DIR);

    etCaches = (EditTextPreference) getPreferenceScreen().findPreference(PREFS_APP_CACHES_DIR);

    etCursor = (EditTextPreference) getPreferenceScreen().findPreference(PREFS_APP_CURSOR_DIR);

    etAutoSave = (EditTextPreference) getPreferenceScreen().findPreference(PREFS_APP_AUTOSAVE);

    etAutoBk = (EditTextPreference) getPreferenceScreen().findPreference(PREFS_APP_BK);

    // Opens the OI file manager to pick the directory of the clicked preference
    OnPreferenceClickListener startFM = new OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        // The picker is reached by this action string alone, so whether it opens depends on some
        // installed app handling the action.
        Intent intent = new Intent("org.openintents.action.PICK_DIRECTORY");
        try {

          // The identity tests decide both the starting directory and tipo. The final else covers
          // etCursor and any other preference. If a field's text is null, new File throws before
          // tipo is assigned; the empty catch ignores this, and the picker opens without a start
          // directory.
          if (preference == etMapas) {
            intent.setData(Uri.fromFile(new File(etMapas.getText())));
            tipo = "mapas";
          } else if (preference == etRutas) {
            intent.setData(Uri.fromFile(new File(etRutas.getText())));
            tipo = "rutas";
          } else if (preference == etCaches) {
            intent.setData(Uri.fromFile(new File(etCaches.getText())));
            tipo = "caches";
          } else {
            intent.setData(Uri.fromFile(new File(etCursor.getText())));
            tipo = "cursor";
          }

        } catch (Exception e) {
        }
        try {
          // Request code 0 routes the chosen directory to the first case of onActivityResult.
          startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
          // When no app handles the action, a toast asks for the file manager and a store search
          // is attempted. Returning false leaves the click unhandled, so the EditTextPreference
          // then opens its own text dialog and the path can be typed in by hand.
          Toast.makeText(getApplicationContext(), R.string.install_oimanager, Toast.LENGTH_LONG).show();
          try {
            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://search?q=pname:"
                + "org.openintents.filemanager")));
          } catch (Exception ex) {
          }
          return false;
        } catch (Exception e) {
          // Any other launch failure returns true, so no dialog opens and nothing changes.
          return true;
        }
        // Dismisses the text dialog if one is showing; any failure, such as there being no dialog,
        // is ignored.
        try {
          ((EditTextPreference) preference).getDialog().dismiss();
        } catch (Exception e) {
        }
        return true;
      }
    };

    etMapas.setOnPreferenceClickListener(startFM);
    etRutas.setOnPreferenceClickListener(startFM);
    etCaches.setOnPreferenceClickListener(startFM);
    etCursor.setOnPreferenceClickListener(startFM);

    etAlt = (EditTextPreference) getPreferenceScreen().findPreference(PREFS_APP_ALT_CORR);

    etNight = (EditTextPreference) getPreferenceScreen().findPreference(PREFS_APP_NIGHT);


    lprefMinDist = (ListPreference) getPreferenceScreen().findPreference(PREFS_APP_GPS_DIST);

    lprefMinTime = (ListPreference) getPreferenceScreen().findPreference(PREFS_APP_GPS_TIME);

    lprefMinDistWpt = (ListPreference) getPreferenceScreen().findPreference(PREFS_APP_GPS_DIST_WPT);

    lprefMinDistRuta = (ListPreference) getPreferenceScreen().findPreference(PREFS_APP_GPS_DIST_RUTA);
    lprefDefMap = (ListPreference) getPreferenceScreen().findPreference(PREFS_APP_DEF_MAP);

    lprefUpDbL = (ListPreference) getPreferenceScreen().findPreference(PREFS_DASH_UPPER_L);

    lprefUpDbR = (ListPreference) getPreferenceScreen().findPreference(PREFS_DASH_UPPER_R);

    lprefUpDbC = (ListPreference) getPreferenceScreen().findPreference(PREFS_DASH_UPPER_C);
    lprefDefWpt = (ListPreference) getPreferenceScreen().findPreference(PREFS_APP_DEF_WPT_SORT);
    lprefZoom = (ListPreference) getPreferenceScreen().findPreference(PREFS_APP_DEFZOOM);

    // Summaries are filled once before the listener is registered; after that, each stored change
    // refills them.
    actualiza();
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    // An optional "to" extra opens a sub-screen directly: 0 opens pref_mapas, 1 opens pref_wpts
    // and 2 opens pref_tracks. The default of -1 and any other value leave the root screen
    // showing.
    int to = getIntent().getIntExtra("to", -1);
    if (to > -1) {
      switch (to) {
        case 0:
          setPreferenceScreen((PreferenceScreen) findPreference("pref_mapas"));
          break;
        case 1:
          setPreferenceScreen((PreferenceScreen) findPreference("pref_wpts"));
          break;
        case 2:
          setPreferenceScreen((PreferenceScreen) findPreference("pref_tracks"));
          break;
      }
    }
  }

  /**
   * Rebuilds every summary from the current value of its preference, whichever key changed. List
   * summaries use the entry label that matches the stored value; text summaries use the raw text.
   * Most summaries take the form "description. act value", while the path fields put a line break
   * before the current path. getEntry returns null when the stored value matches no entry, and the
   * summary then shows "null".
   */
  private void actualiza() {
    AppStatus.getInstance();
    lprefGrueso.setSummary(getString(R.string.pref_app_tv_grueso_sum) + ". " + getString(R.string.act) + " "
        + this.lprefGrueso.getEntry());
    lprefGruesoRuta.setSummary(getString(R.string.pref_app_tv_grueso_sum) + ". " + getString(R.string.act) + " "
        + this.lprefGruesoRuta.getEntry());
    lprefVel.setSummary(getString(R.string.act) + " " + this.lprefVel.getEntry());
    lprefAlt.setSummary(getString(R.string.act) + " " + this.lprefAlt.getEntry());
    lprefDist.setSummary(getString(R.string.act) + " " + this.lprefDist.getEntry());
    lprefCoord.setSummary(getString(R.string.act) + " " + this.lprefCoord.getEntry());
    lprefCursor.setSummary(getString(R.string.pref_app_def_cursor_sum) + ". " + getString(R.string.act) + " "
        + this.lprefCursor.getEntry());
    // The four directory fields show their full path on its own line, for example a description, a
    // line break, then the act label and "/sdcard/maps/".
    etMapas.setSummary(getString(R.string.pref_app_tv_path1_sum) + "\n" + getString(R.string.act) + " "
        + this.etMapas.getText());
    etRutas.setSummary(getString(R.string.pref_app_tv_path3_sum) + "\n" + getString(R.string.act) + " "
        + this.etRutas.getText());
    etCaches.setSummary(getString(R.string.pref_app_tv_path2_sum) + "\n" + getString(R.string.act) + " "
        + this.etCaches.getText());
    etCursor.setSummary(getString(R.string.pref_app_tv_path4_sum) + "\n" + getString(R.string.act) + " "
        + this.etCursor.getText());
    lprefMinDist.setSummary(getString(R.string.pref_app_gps_dist_sum) + ". " + getString(R.string.act) + " "
        + this.lprefMinDist.getEntry());
    lprefMinTime.setSummary(getString(R.string.pref_app_gps_time_sum) + ". " + getString(R.string.act) + " "
        + this.lprefMinTime.getEntry());
    lprefDefMap.setSummary(getString(R.string.pref_app_def_map_mode_sum) + ". " + getString(R.string.act) + " "
        + this.lprefDefMap.getEntry());
    etAutoSave.setSummary(getString(R.string.pref_app_autosave_sum) + ". " + getString(R.string.act) + " "
        + this.etAutoSave.getText());
    etAutoBk.setSummary(getString(R.string.pref_app_autobk_sum) + ". " + getString(R.string.act) + " "
        + this.etAutoBk.getText());
    lprefAutomap.setSummary(getString(R.string.act) + " " + this.lprefAutomap.getEntry());
    lprefAuto.setSummary(getString(R.string.pref_app_tv_autoscroll_sum) + ". " + getString(R.string.act) + " "
        + this.lprefAuto.getEntry());
    // The stored text is shown with a percent sign appended, so a value of 50 reads as "act 50%".
    etNight.setSummary(getString(R.string.pref_app_night_sum) + ". " + getString(R.string.act) + " "
        + this.etNight.getText() + "%");
    etAlt.setSummary(getString(R.string.pref_app_altcorrect_sum) + ". " + getString(R.string.act) + " "
        + this.etAlt.getText());
    lprefMinDistRuta.setSummary(getString(R.string.pref_app_distruta_sum) + ". " + getString(R.string.act) + " "
        + this.lprefMinDistRuta.getEntry());
    lprefMinDistWpt.setSummary(getString(R.string.pref_app_distwpt_sum) + ". " + getString(R.string.act) + " "
        + this.lprefMinDistWpt.getEntry());
    lprefUpDbL.setSummary(getString(R.string.act) + " " + this.lprefUpDbL.getEntry());
    lprefUpDbR.setSummary(getString(R.string.act) + " " + this.lprefUpDbR.getEntry());
    lprefUpDbC.setSummary(getString(R.string.act) + " " + this.lprefUpDbC.getEntry());
    lprefZoom.setSummary(getString(R.string.pref_app_prezoom_sum) + " " + getString(R.string.act) + " "
        + this.lprefZoom.getEntry());
    lprefDefWpt.setSummary(getString(R.string.pref_app_def_sort_wpt_mode_sum) + ". " + getString(R.string.act) + " "
        + this.lprefDefWpt.getEntry());


  }

  /**
   * Called for any key in the bound file, including the picker results that onActivityResult
   * commits, so a single change reruns the whole of actualiza.
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    actualiza();
  }

  @Override
  protected void onDestroy() {
    // Unregisters the same listener that onCreate registered, on the bound file; without it, the
    // listener would still hold this activity after it is destroyed.
    getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // tipo may still be null here; putString stores the null, and onCreate reads it back as null.
    outState.putString("tipo", tipo);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    String path;
    switch (requestCode) {
      case 0:
        if (resultCode == RESULT_OK && data != null) {
          // The returned path gets a trailing separator, so "/sdcard/maps" is stored as
          // "/sdcard/maps/", matching the trailing slash of the path constants. setText persists
          // the value, which fires the shared-preference listener and refreshes the summary
          // through actualiza.
          path = data.getData().getPath();
          if (path != null && tipo != null) {
            path += File.separator;
            // A tipo that matches none of the four names leaves every field unchanged.
            if (tipo.equals("mapas")) {
              etMapas.setText(path);
            } else if (tipo.equals("rutas")) {
              etRutas.setText(path);
            } else if (tipo.equals("caches")) {
              etCaches.setText(path);
            } else if (tipo.equals("cursor")) {
              etCursor.setText(path);
            }
          }
        }
        break;
      // On RESULT_OK, data is used without a null check, so DeviceListActivity must return an
      // intent that carries the address extra.
      case 9119:
        if (resultCode == RESULT_OK) {
          String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
          // Only a colon at index 2 is checked, so "00:11:22:33:44:55" is accepted; a null
          // address, or one such as "001122334455", gets the wrong_mac toast and nothing is
          // stored.
          if (address == null || address.charAt(2) != ':') {
            Toast.makeText(getApplicationContext(), R.string.wrong_mac, Toast.LENGTH_LONG).show();
          } else {
            // The literal key equals PREFS_APP_GPS_MAC, and commit writes it synchronously.
            // actualiza does not touch this screen, so its summary is set here by hand.
            getPreferenceScreen().getSharedPreferences().edit().putString("externalGps", address).commit();
            psExtGps.setSummary(getString(R.string.pref_app_extgps_sum) + ". " + getString(R.string.act) + " "
                + address);
          }
        }
        break;
      case 91919:
        if (resultCode == RESULT_OK) {
          // Same handling as for the external GPS, for the heart-rate monitor address.
          String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
          if (address == null || address.charAt(2) != ':') {
            Toast.makeText(getApplicationContext(), R.string.wrong_mac, Toast.LENGTH_LONG).show();
          } else {
            // The literal key equals PREFS_HR_MAC; as with the GPS, this summary is not covered by
            // actualiza and is set here.
            getPreferenceScreen().getSharedPreferences().edit().putString("heartMonitor", address).commit();
            psHeartMonitor.setSummary(getString(R.string.pref_hb_mac_sum) + ". " + getString(R.string.act) + " "
                + address);
          }
        }
        break;
    }
  }

}
