package com.selvavex.posagent

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.selvavex.posagent.databinding.ListItemAppBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The app's start: the settings screen, which also checks for an update when it opens. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                .replace(R.id.settings_container, SettingsFragment())
                .commit()
        }
    }

    /** Kept in the PosAgentSettings prefs file, where the service reads it. */
    class SettingsFragment : PreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

        private val scope = MainScope()

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            preferenceManager.sharedPreferencesName = PosAgentSettings.PREFS_NAME
            addPreferencesFromResource(R.xml.root_preferences)
            val context = activity

            onClick(PosAgentSettings.KEY_API_TOKEN) {
                askText(R.string.title_api_key, R.string.dialog_message_api_key, null,
                    PosAgentSettings::isValidToken, R.string.error_api_key_format) {
                    PosAgentSettings.setApiToken(context, it)
                }
            }
            onClick(PosAgentSettings.KEY_API_BASE_URL) {
                askText(R.string.title_api_base_url, R.string.dialog_message_api_base_url, null,
                    PosAgentSettings::isValidBaseUrl, R.string.error_url_format) {
                    preferenceManager.sharedPreferences.edit()
                        .putString(PosAgentSettings.KEY_API_BASE_URL, it).apply()
                }
            }
            onClick(PosAgentSettings.KEY_POS_PACKAGE_NAME) {
                val choices = arrayOf(getString(R.string.action_pick_from_list), getString(R.string.action_enter_manually))
                AlertDialog.Builder(context)
                    .setTitle(R.string.title_pos_package)
                    .setItems(choices) { _, which ->
                        if (which == 0) showAppPicker()
                        else askText(R.string.dialog_title_pos_package_manual, null, R.string.hint_pos_package_manual,
                            PosAgentSettings::isValidPackageName, R.string.error_pos_package_format) {
                            PosAgentSettings.setPosPackageName(context, it)
                        }
                    }
                    .show()
            }
            findPreference(PosAgentSettings.KEY_POS_SCAN_MODE).setOnPreferenceChangeListener { _, value ->
                if (value == "all" && !PosAgentSettings.getWatchAllApps(context)) {
                    AlertDialog.Builder(context)
                        .setTitle(R.string.dialog_title_watch_all_apps)
                        .setMessage(R.string.dialog_message_watch_all_apps)
                        .setPositiveButton(android.R.string.ok) { _, _ -> PosAgentSettings.setWatchAllApps(context, true) }
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
                } else {
                    PosAgentSettings.setWatchAllApps(context, value == "all")
                }
                false
            }
            onClick(KEY_ACCESSIBILITY_STATUS) { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
            onClick(KEY_TEST_BADGE) {
                PosAgentAccessibilityService.instance?.showTestBadge()
                    ?: Toast.makeText(context, R.string.error_accessibility_required_for_test, Toast.LENGTH_LONG).show()
            }
            checkForUpdate()
        }

        override fun onResume() {
            super.onResume()
            preferenceManager.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
            refresh()
        }

        override fun onPause() {
            preferenceManager.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
            super.onPause()
        }

        override fun onDestroy() {
            scope.cancel()
            super.onDestroy()
        }

        override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) = refresh()

        private fun onClick(key: String, action: () -> Unit) {
            findPreference(key).setOnPreferenceClickListener { action(); true }
        }

        /** Shows what is stored now in the summaries that depend on it. */
        private fun refresh() {
            val context = activity ?: return
            findPreference(PosAgentSettings.KEY_API_TOKEN).setSummary(
                if (PosAgentSettings.getApiToken(context).isNullOrBlank()) R.string.summary_api_key_unset
                else R.string.summary_api_key_set
            )
            findPreference(PosAgentSettings.KEY_API_BASE_URL).summary = PosAgentSettings.getApiBaseUrl(context)
            val pos = PosAgentSettings.getPosPackageName(context)
            findPreference(PosAgentSettings.KEY_POS_PACKAGE_NAME).summary =
                if (pos.isNullOrBlank()) getString(R.string.summary_pos_package_unset)
                else getString(R.string.summary_pos_package_set, pos)
            val scanMode = findPreference(PosAgentSettings.KEY_POS_SCAN_MODE) as ListPreference
            val watchAll = PosAgentSettings.getWatchAllApps(context)
            scanMode.value = if (watchAll) "all" else "specific"
            scanMode.summary = if (watchAll) getString(R.string.summary_pos_scan_mode_all) else scanMode.entry
            findPreference(KEY_ACCESSIBILITY_STATUS).setSummary(
                when {
                    PosAgentAccessibilityService.instance == null -> R.string.summary_accessibility_inactive
                    PosAgentSettings.getScanningPaused(context) -> R.string.summary_accessibility_active_paused
                    else -> R.string.summary_accessibility_active
                }
            )
        }

        /** A field dialog: a value that [isValid] refuses shows [error] and is not stored. */
        private fun askText(
            title: Int,
            message: Int?,
            hint: Int?,
            isValid: (String) -> Boolean,
            error: Int,
            store: (String) -> Unit
        ) {
            val field = EditText(activity).apply { hint?.let { setHint(it) } }
            AlertDialog.Builder(activity)
                .setTitle(title)
                .apply { message?.let { setMessage(it) } }
                .setView(field)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val value = field.text.toString().trim()
                    if (isValid(value)) store(value)
                    else Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        /** Lists the installed apps that have a launcher activity; a tap picks one as the POS app. */
        private fun showAppPicker() {
            val context = activity
            val status = TextView(context).apply {
                setText(R.string.picker_loading)
                setPadding(48, 24, 48, 24)
            }
            val list = ListView(context)
            val content = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(status)
                addView(list)
            }
            val dialog = AlertDialog.Builder(context)
                .setTitle(R.string.picker_title)
                .setView(content)
                .setNegativeButton(android.R.string.cancel, null)
                .show()
            scope.launch {
                val apps = withContext(Dispatchers.IO) { launcherApps(context.packageManager) }
                if (apps.isEmpty()) status.setText(R.string.picker_empty) else status.visibility = View.GONE
                list.adapter = AppAdapter(context, apps)
                list.setOnItemClickListener { _, _, position, _ ->
                    PosAgentSettings.setPosPackageName(context, apps[position].activityInfo.packageName)
                    dialog.dismiss()
                }
            }
        }

        private fun checkForUpdate() {
            val context = activity
            val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: return
            scope.launch {
                val result = LookupApiClient(context).checkLatestVersion("android", version)
                if (result is UpdateCheckResult.Available) {
                    val update = Preference(context)
                    update.key = KEY_UPDATE
                    update.setTitle(R.string.title_update_available)
                    update.summary = getString(R.string.summary_update_available, result.version)
                    update.setOnPreferenceClickListener {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(result.changelogUrl)))
                        true
                    }
                    preferenceScreen.addPreference(update)
                }
            }
        }
    }

    private class AppAdapter(context: Context, apps: List<ResolveInfo>) : ArrayAdapter<ResolveInfo>(context, 0, apps) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = convertView?.let { ListItemAppBinding.bind(it) }
                ?: ListItemAppBinding.inflate(LayoutInflater.from(context), parent, false)
            val app = getItem(position)!!
            row.appIcon.setImageDrawable(app.loadIcon(context.packageManager))
            row.appLabel.text = app.loadLabel(context.packageManager)
            row.appPackageName.text = app.activityInfo.packageName
            return row.root
        }
    }

    companion object {
        const val KEY_ACCESSIBILITY_STATUS = "accessibility_status"
        const val KEY_TEST_BADGE = "test_badge"
        const val KEY_UPDATE = "update"

        private fun launcherApps(pm: PackageManager): List<ResolveInfo> =
            pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
                .distinctBy { it.activityInfo.packageName }
                .sortedWith(ResolveInfo.DisplayNameComparator(pm))
    }
}
