/*
 * Maps each image constant to a classpath resource URL that is resolved once, when the enum class
 * initialises. Each constant's constructor looks up its path from the classpath root and fails
 * hard if the file is missing, so views can call getResourceURL without null checks. All constants
 * are built together, so one missing file stops the whole enum from loading.
 */
package com.raldemex.util;

import java.net.URL;

/**
 *	Images used across views
 */
public enum Images {
	/**
	 * Paths are relative to the classpath root. The constructor adds the leading slash, so lookup
	 * does not start in the com/raldemex/util package.
	 */
	RALDEMEX_ICON("resources/images/raldemex16x16.gif"),
	RALDEMEX_ICON_32x32("resources/images/raldemex32x32.gif"),
	DASHBOARD_BUILDER_16x16("resources/images/tools/dashboard_builder_16x16.gif"),
	DASHBOARD_BUILDER_32x32("resources/images/tools/dashboard_builder_32x32.gif"),
	DASHBOARD_VIEWER_16x16("resources/images/tools/dashboard_viewer_16x16.gif"),
	DASHBOARD_VIEWER_32x32("resources/images/tools/dashboard_viewer_32x32.gif"),
	SCENARIO_BROWSER_16x16("resources/images/tools/scenario_browser_16x16.gif"),
	SCENARIO_BROWSER_32x32("resources/images/tools/scenario_browser_32x32.gif"),
	CORRELATOR("resources/images/tools/correlator_16x16.gif"),
	IAF("resources/images/tools/iaf_16x16.gif"),
	RALDEMEX_LOGO_158x45("resources/images/branding/raldemex_logo_158x45.png"),
	RALDEMEX_ABOUT_IMAGE_460x550("resources/images/branding/raldemex_about_460_550.jpg"),
	DASHBOARD_LOGIN_IMAGE_381x50("resources/images/tools/dashboard_login_381_50.png"),

	RALDEMEX_LAUNCH_CONFIGURATION("resources/images/common/raldemex_runtime_configuration.gif"),

	RALDEMEX_PROJECT("resources/images/common/raldemex_project.gif"),
	NEW_RALDEMEX_PROJECT("resources/images/common/new_raldemex_project.gif"),
	EVENT_TYPE("resources/images/common/event_type.gif"),
	QUERY_EVENT_TYPE("resources/images/common/query_event.gif"),
	DB_TABLE("resources/images/common/db_table.gif"),
	TIMER("resources/images/common/timer.gif"),
	AGGREGATE_TYPE("resources/images/common/aggregate_type.gif"),
	EVENT_TYPE_GROUP("resources/images/common/event_group.gif"),
	JMON("resources/images/common/jmon_application.gif"),

	// Core EPL elements
	MONITOR("resources/images/common/monitor.gif"),
	USING("resources/images/common/imp_obj.gif"),
	/**
	 * CONTEXT uses the same file as CORRELATOR, so both constants return equal URLs.
	 */
	CONTEXT("resources/images/tools/correlator_16x16.gif"),
	DATAVIEW_DEFINITION("resources/images/common/dataview_definition.gif"),
	DATAVIEW_INSTANCE("resources/images/common/dataview_instance.gif"),
	QUERY_DEFINITION("resources/images/common/query_definition.gif"),
	QUERY_INSTANCE("resources/images/common/query_instance.gif"),

	// File types
	FILE_MONITORSCRIPT("resources/images/common/file_monitorscript.gif"),
	FILE_QUERY("resources/images/common/file_query.gif"),
	FILE_JMON("resources/images/common/file_jar.gif"),
	FILE_EVENTS("resources/images/common/file_events.gif"),
	FILE_DASHBOARD("resources/images/common/file_dashboard.gif"),
	FILE_DATAPLAYER("resources/images/common/file_dataplayer.gif"),
	FILE_CDP("resources/images/common/file_CDP.png"),

	// Type icons
	TYPE_STRING("resources/images/common/type_string.gif"),
	TYPE_NUMBER("resources/images/common/type_number.gif"),
	TYPE_INTEGER("resources/images/common/type_integer.gif"),
	TYPE_FLOAT("resources/images/common/type_float.gif"),
	TYPE_ENUMERATION("resources/images/common/type_enumeration.gif"),
	TYPE_BOOLEAN("resources/images/common/type_boolean.gif"),
	TYPE_DECIMAL("resources/images/common/type_decimal.gif"),

	// Generic action icons
	SAVE("resources/images/common/generic/save.gif"),
	CLONE("resources/images/common/generic/clone.gif"),
	ADD("resources/images/common/generic/add.gif"),
	EDIT("resources/images/common/generic/edit.gif"),
	DELETE("resources/images/common/generic/delete.gif"),
	DELETE_ALL("resources/images/common/generic/delete_all.gif"),
	/**
	 * Disabled variants live in a parallel disabled folder under the same file names as their
	 * enabled forms, for example SAVE and SAVE_DISABLED both end in save.gif.
	 */
	SAVE_DISABLED("resources/images/common/generic/disabled/save.gif"),
	CLONE_DISABLED("resources/images/common/generic/disabled/clone.gif"),
	ADD_DISABLED("resources/images/common/generic/disabled/add.gif"),
	EDIT_DISABLED("resources/images/common/generic/disabled/edit.gif"),
	DELETE_DISABLED("resources/images/common/generic/disabled/delete.gif"),
	DELETE_ALL_DISABLED("resources/images/common/generic/disabled/delete_all.gif"),
	LOCK_DISABLED("resources/images/common/generic/disabled/lock.gif"),
	REFRESH("resources/images/common/generic/refresh.gif"),
	REFRESH_DISABLED("resources/images/common/generic/disabled/refresh.gif"),
	START("resources/images/common/generic/start.gif"),
	START_DISABLED("resources/images/common/generic/disabled/start.gif"),
	REGISTER("resources/images/common/generic/register.gif"),
	STOP("resources/images/common/generic/stop.gif"),
	PAUSE("resources/images/common/generic/pause.gif"),
	STEP("resources/images/common/generic/step.gif"),
	PLAY_TO("resources/images/common/generic/playto.gif"),
	RAW("resources/images/common/generic/raw.gif"),
 	LOCK("resources/images/common/generic/lock.gif"),
 	CHECKMARK_GREEN("resources/images/common/generic/checkmark_green.png"),
 	/**
 	 * Close.png here and close.gif under CLOSE are looked up as different resources, because jar
 	 * entry names are case-sensitive.
 	 */
 	DELETEMARK_RED("resources/images/common/generic/Close.png"),
 	FOLDER("resources/images/common/generic/folder.gif"),
	EXPORT("resources/images/common/generic/exportCheck.gif"),
	EXPORT_DISABLED("resources/images/common/generic/disabled/exportUnCheck.gif"),
    SELECT_ALL("resources/images/common/generic/select_all.gif"),
    DESELECT_ALL("resources/images/common/generic/unselect_all.gif"),
	CATALOG("resources/images/common/generic/catalog.gif"),
	PARALLEL("resources/images/common/generic/parallel.gif"),
	
	UP_ARROW("resources/images/common/moveUp16x16.gif"),
	DOWN_ARROW("resources/images/common/moveDown16x16.gif"),
	
	INFO("resources/images/common/generic/info.gif"),
	WARNING("resources/images/common/generic/warning.gif"),
	ERROR("resources/images/common/generic/error.gif"),
	QUESTION("resources/images/common/generic/question.gif"),
	LIGHT_BULB("resources/images/common/generic/light_bulb.gif"),
	CLOSE("resources/images/common/generic/close.gif"),
	
	PACKAGE("resources/images/common/package.gif"),
	PACKAGEEMPTY("resources/images/common/pack_empty_co.gif"),
	/**
	 * HELP shares question.gif with QUESTION.
	 */
	HELP("resources/images/common/generic/question.gif"),
	BLANK("resources/images/blank16x16.gif"),
	
	USING_DECLARATIONS("resources/images/common/impc_obj.gif"),

	//Image overlays
	OVERLAY_WARNING("resources/images/common/generic/overlay/warning.gif"),
	OVERLAY_ERROR("resources/images/common/generic/overlay/error.gif"),
	OVERLAY_CLOCK("resources/images/common/generic/overlay/clock.gif"),
	/**
	 * The semicolon ends the constant list. A new constant goes before it, with a comma after the
	 * previous one, and its file must exist or the enum will not load.
	 */
	OVERLAY_TICK("resources/images/common/generic/overlay/tick.gif");


	/**
	 * Set once per constant and never null after construction, because the constructor throws when
	 * the lookup fails.
	 */
	private final URL url;

	/**
	 * Runs once for each constant while the enum class initialises. For example, RAW resolves
	 * "/resources/images/common/generic/raw.gif".
	 */
	private Images(String key) {
		// The leading slash makes Class.getResource treat the key as absolute from the classpath
		// root. Without it, the lookup would be relative to the com/raldemex/util package.
		url = Images.class.getResource("/" + key);
		if (url == null) {
			Logger logger = Logger.getLogger(Images.class);
			logger.error("Could not find common image resource: \"" + key + "\"");
			// This throw happens during class initialisation. The first use of any constant then
			// fails with ExceptionInInitializerError, and later uses fail with
			// NoClassDefFoundError. The error is logged first so the missing key is recorded.
			throw new RuntimeException("Could not find common image resource: \"" + key + "\"");
		}
	}

	/**
	 * Returns the URL resolved at class load. No lookup happens here, and the result is never
	 * null.
	 */
	public URL getResourceURL() {
		return url;
	}
}
