package jp.dradeto.dradeto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import jp.dradeto.dradeto.models.Category;
import jp.dradeto.dradeto.models.Region;
import jp.dradeto.dradeto.models.SubCategory;
import jp.dradeto.dradeto.models.Tag;
import jp.dradeto.dradeto.models.kawaseCalc.Kawase;
import jp.dradeto.stub.ApiServer;
import jp.dradeto.stub.AppHost;
import jp.talvalin.android.db.BaseModel;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the tests share beside AppHost's launch and wait: the stand-in API server, and a fresh
 * process for the next test (Android starts each process with empty statics; Robolectric keeps
 * them between tests).
 */
public class AppTestSupport {

	public static ApiServer server() {
		try {
			return ApiServer.shared();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Starts the screen that the given one asked for last, as Android does.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T startNext(Activity from) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * The dialog shown last, once it is showing.
	 */
	public static AlertDialog dialog() {
		AppHost.waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Empties App's services and the metadata registries, as a new process has them.
	 */
	public static void resetProcess() throws Exception {
		for (Field field : App.class.getDeclaredFields()) {
			int modifiers = field.getModifiers();
			if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
				field.setAccessible(true);
				field.set(null, null);
			}
		}
		Region.values().clear();
		Tag.values().clear();
		SubCategory.values().clear();
		for (Category category : Category.values()) category.subCategories.clear();
		Kawase.values().clear();
		Kawase.maps().clear();
		BaseModel.cleanupObjectCacheAll();
	}
}
