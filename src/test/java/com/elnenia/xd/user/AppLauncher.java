/*
 * Launches IndexActivity under Robolectric with native graphics and a set location, lets the
 * splash run, and takes the activity it starts, or the splash itself if it starts none. It prints
 * the server URL, the reached class and its texts, then draws the window's root view into a bitmap
 * saved as target/screen.png.
 */
package com.elnenia.xd.user;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.elnenia.xd.user.activity.IndexActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The README's start command: launches IndexActivity, runs through the splash, prints the screen reached and draws it to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test
	public void launch() throws Exception {
		System.out.println("stub server: " + TestApp.server.url());
		Robo.setLocation(116.47, 39.995);
		Activity splash = Robolectric.buildActivity(IndexActivity.class).setup().get();
		Robo.idle(3000);
		Activity reached = Robo.startNext();
		if (reached == null) reached = splash;
		Robo.idle(2000);
		View root = reached.getWindow().getDecorView();
		System.out.println("reached: " + reached.getClass().getName());
		System.out.println("texts: " + Robo.texts(root));
		// Width and height are at least 1, because Bitmap.createBitmap rejects zero sizes, as on a
		// view that was never laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
