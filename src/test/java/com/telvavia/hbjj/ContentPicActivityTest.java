/*
 * Checks the responsibility-diagram viewer: the four rows of the 图解责任 list, the intent a row
 * opens, and a ViewPager of pictures that each load once as the user swipes. Pages are moved with
 * setCurrentItem without animation, and the test then idles until the top title or the page itself
 * shows the expected picture. assertPage finds the pager child whose itemTitle matches and checks
 * its decoded bitmap, its height scaled from its width and, when given, its text. Which pictures
 * were fetched is read back from the server's request log as the nid after the PIC prefix.
 */
package com.telvavia.hbjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ContentPicActivityTest {

	/**
	 * Prefix of each picture request; the rest of the request string is the nid asked for.
	 */
	private static final String PIC = "GET /phone/szjj/getPic?catid=191&id=39&nid=";

	/** Responsibility diagrams: 图解责任 lists the set; a row opens ContentPicActivity at that picture; swiping loads each other picture once, with its title and text. */
	@Test
	public void diagramsListOpenAndSwipeLoadEachOnce() throws Exception {
		ReplacementServer server = TestSupport.server();
		ContentCategoryActivity menu = Robolectric.buildActivity(ContentCategoryActivity.class,
				new Intent().putExtra("menu", "图解责任")).setup().get();
		final LinearLayout rows = (LinearLayout) menu.findViewById(R.id.categoryLists);
		// The list fills after a reply, so the test idles until all four rows exist.
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getChildCount() == 4;
			}
		});
		String[] titles = {"追尾碰撞", "变更车道", "路口左转", "倒车碰撞"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) rows.getChildAt(i).findViewById(R.id.itemTitle)).getText().toString());
		}
		// The second row, 变更车道, must open the viewer at nid=1 with total=4 for the whole set.
		rows.getChildAt(1).findViewById(R.id.box).performClick();
		Intent open = shadowOf(menu).getNextStartedActivity();
		assertEquals("ContentPicActivity catid=191 id=39 menu=变更车道 nid=1 total=4", ContentCategoryActivityTest.describe(open));

		// Requests made before the viewer opens are left out of the count of picture loads.
		int from = server.requests().size();
		final ContentPicActivity pics = Robolectric.buildActivity(ContentPicActivity.class, open).setup().get();
		final ViewPager pager = (ViewPager) pics.findViewById(R.id.pager);
		// The pager turns visible once the first picture is ready.
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return pager.getVisibility() == View.VISIBLE;
			}
		});
		assertPage(pager, "变更车道", "\t\t变更车道时未让正常行驶车辆先行的，变更车道车辆负全部责任。");
		for (int step = 1; step <= 3; step++) {
			pager.setCurrentItem(pager.getCurrentItem() + 1, false);
			// Starting from nid 1, steps 1 to 3 give titles[2], titles[3] and, wrapping by % 4,
			// titles[0]: 路口左转, 倒车碰撞 and 追尾碰撞. The pager therefore runs past the last picture back
			// to the first.
			final String title = titles[(1 + step) % 4];
			TestSupport.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return ((TextView) pics.findViewById(R.id.label_top_title)).getText().toString().equals(title);
				}
			});
			assertPage(pager, title, null);
		}
		// Four steps back go round the loop to 追尾碰撞 again over pages already loaded, so the check
		// after them does not wait.
		for (int step = 0; step < 4; step++) {
			pager.setCurrentItem(pager.getCurrentItem() - 1, false);
		}
		assertPage(pager, "追尾碰撞", "\t\t同车道行驶的车辆追撞前车尾部的，追尾车辆负全部责任。");
		List<String> asked = new ArrayList<String>();
		for (String r : server.requests().subList(from, server.requests().size())) {
			if (r.startsWith(PIC)) {
				asked.add(r.substring(PIC.length()));
			}
		}
		// nid 1 is asked on open, then 2, 3 and 0 while swiping forward; swiping back asks
		// nothing, and no nid repeats.
		assertEquals("[1, 2, 3, 0]", asked.toString());
	}

	/** Two pictures page to and fro without looping; pages swiped past before their replies each get their own picture. */
	@Test
	public void twoPicturesAndPagesSwipedPast() throws Exception {
		TestSupport.server();
		// With total 2 the viewer starts at nid 0, 追尾碰撞.
		ViewPager two = open(2);
		assertPage(two, "追尾碰撞", "\t\t同车道行驶的车辆追撞前车尾部的，追尾车辆负全部责任。");
		two.setCurrentItem(1, false);
		waitForPage(two, "变更车道");
		ViewPager four = open(4);
		// No idling between the two moves, so the pager has moved on before the first page's reply
		// can be handled.
		four.setCurrentItem(four.getCurrentItem() + 1, false);
		four.setCurrentItem(four.getCurrentItem() + 1, false);
		waitForPage(four, "变更车道");
		waitForPage(four, "路口左转");
	}

	/**
	 * Opens the viewer at nid 0 of a set of total pictures and waits for the pager. total is put
	 * as an int, while the other extras are strings, as in the intent the list builds.
	 */
	private static ViewPager open(int total) throws Exception {
		Intent open = new Intent().putExtra("menu", "图解责任").putExtra("catid", "191").putExtra("id", "39")
				.putExtra("nid", "0").putExtra("total", total);
		final ViewPager pager = (ViewPager) Robolectric.buildActivity(ContentPicActivity.class, open).setup().get()
				.findViewById(R.id.pager);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return pager.getVisibility() == View.VISIBLE;
			}
		});
		return pager;
	}

	/**
	 * Retries assertPage until it passes; its AssertionError becomes false so idleUntil keeps
	 * waiting.
	 */
	private static void waitForPage(final ViewPager pager, final String title) throws Exception {
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				try {
					assertPage(pager, title, null);
					return true;
				} catch (AssertionError notYet) {
					return false;
				}
			}
		});
	}

	/** The pager's page now shown holds this title, a picture and, when given, this text. */
	private static void assertPage(ViewPager pager, String title, String desc) {
		// shown ends as the last child with the matching title, or null if none has it.
		View shown = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.findViewById(R.id.itemTitle) != null
					&& ((TextView) page.findViewById(R.id.itemTitle)).getText().toString().equals(title)) {
				shown = page;
			}
		}
		// The page must still be attached to the pager; the title is the failure message.
		assertTrue(title, shown != null && shown.getParent() == pager);
		ImageView image = (ImageView) shown.findViewById(R.id.itemImage1);
		assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0);
		ViewGroup.LayoutParams size = image.getLayoutParams();
		// Height follows width by each picture's ratio: 200/320 for 路口左转 and 240/320 for the rest.
		// For example, a width of 320 gives 200 or 240, and integer division rounds down.
		assertEquals(title.equals("路口左转") ? size.width * 200 / 320 : size.width * 240 / 320, size.height);
		if (desc != null) {
			assertEquals(desc, ((TextView) shown.findViewById(R.id.itemDesc)).getText().toString());
		}
	}
}
