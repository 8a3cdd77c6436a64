package jp.dradeto.dradeto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.dradeto.dradeto.models.Category;
import jp.dradeto.dradeto.models.Region;
import jp.dradeto.dradeto.models.SubCategory;
import jp.dradeto.dradeto.models.Tag;
import jp.dradeto.dradeto.models.kawaseCalc.Kawase;
import jp.dradeto.stub.ApiServer;
import jp.dradeto.stub.AppHost;
import jp.talvalin.android.db.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the tests share beside AppHost's launch and wait: the stand-in API server, and a fresh
 * process for the next test (Android starts each process with empty statics; Robolectric keeps
 * them between tests).
 */
public class AppTestSupport {

	/**
	 * Wraps the IOException so callers need not declare it. Every test gets the same shared
	 * server.
	 */
	public static ApiServer server() {
		try {
			return ApiServer.shared();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static interface DataChange {
		void apply(JSONObject data) throws JSONException;
	}

	/**
	 * Has the stand-in server answer from a changed copy of its data file, beside it so that its
	 * files are served too.
	 */
	public static void serveChangedData(DataChange change) throws Exception {
		// Created in stubs/data, beside api.json, so the files it names are served from the same
		// folder. It is deleted when the JVM exits.
		File changed = File.createTempFile("api", ".json", new File("stubs/data"));
		changed.deleteOnExit();
		// Always read from the original api.json, so changes from an earlier call do not stack.
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/api.json").toPath()), StandardCharsets.UTF_8));
		change.apply(data);
		Files.write(changed.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		server().setDataFile(changed);
	}

	/**
	 * Starts the screen that the given one asked for last, as Android does.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T startNext(Activity from) throws Exception {
		// Runs posted work first, so that a click's start request has been made. With no started
		// screen the intent is null and this throws.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * The dialog shown last, once it is showing.
	 */
	public static AlertDialog dialog() {
		// Waits for both a dialog and its showing. The cast fails if the last dialog is not an
		// AlertDialog.
		AppHost.waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Empties App's services and the metadata registries, as a new process has them.
	 */
	public static void resetProcess() throws Exception {
		for (Field field : App.class.getDeclaredFields()) {
			int modifiers = field.getModifiers();
			// Final fields cannot be set and primitives cannot take null, so only static non-final
			// object fields are emptied.
			if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
				field.setAccessible(true);
				field.set(null, null);
			}
		}
		Region.values().clear();
		Tag.values().clear();
		SubCategory.values().clear();
		// The categories themselves stay; only their subcategory lists are emptied.
		for (Category category : Category.values()) category.subCategories.clear();
		Kawase.values().clear();
		Kawase.maps().clear();
		BaseModel.cleanupObjectCacheAll();
	}
}
