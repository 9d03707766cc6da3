/*
 * Drives the question detail and reply screen. Questions are opened as a user would, from a row of
 * MyztcActivity's public list, so the intent extras are the ones that list builds.
 * readQuestionAndOlderReplies checks the header, the official reply and loading older replies by
 * dragging. The two reply tests post a reply, then reopen the screen with the same intent to read
 * back what the server kept. The tests rely on the seeded server data, on MyztcActivityTest
 * helpers, and on MyztcAddActivityTest.place to give a reply its location.
 */
package com.telvavia.hbjj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.telvavia.hbjj.TestSupport.text;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvavia.hbjj.model.MemberModel;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class MyztcReplyActivityTest {

	/** A row opens the question with its extras, the official reply and the newest 10 replies; dragging to the bottom brings the older ones, then "已经到底了"; an unknown question says so. */
	@Test
	public void readQuestionAndOlderReplies() throws Exception {
		TestSupport.server();
		new MemberModel(RuntimeEnvironment.getApplication()).loginout();
		// open waits until the list has loaded this title, taps its row and builds the reply
		// screen from the intent the list started.
		final MyztcReplyActivity r = open(MyztcActivityTest.SEEDED);
		Intent extras = r.getIntent();
		assertEquals("12", extras.getStringExtra("guestid"));
		assertEquals("2026-11-01 08:20:00", extras.getStringExtra("time2"));
		assertEquals("张三", text(r, R.id.nickname));
		// time1 shows only the time-of-day part of time2.
		assertEquals("08:20:00", text(r, R.id.time1));
		assertEquals(MyztcActivityTest.SEEDED, text(r, R.id.title));
		assertEquals("石家庄市裕华区建华大街", text(r, R.id.address));
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The first load brings 10 replies. Waiting on the count rather than a fixed delay
				// keeps the test independent of the server's timing.
				return r.guestlist.size() == 10;
			}
		});
		assertEquals(View.VISIBLE, r.findViewById(R.id.sysreply).getVisibility());
		assertEquals("石家庄交警支队", text(r, R.id.sys_nickname));
		assertEquals("事故车辆已经拖离，现场通行已恢复正常。", text(r, R.id.sys_title));
		assertEquals("09:05:00", text(r, R.id.sys_time1));
		assertEquals("已经看到交警在指挥。", r.guestlist.getFirst().get("title"));

		// A drag to the bottom asks for the next page. This question has 12 replies, so the list
		// grows by 2 and ends with the oldest.
		dragToBottom(r);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return r.guestlist.size() == 12;
			}
		});
		assertEquals("现在已经不堵了。", r.guestlist.getLast().get("title"));
		// Another drag with nothing left only shows the toast, and the list stays at 12.
		dragToBottom(r);
		TestSupport.toastSaid("已经到底了");
		assertEquals(12, r.guestlist.size());

		// An id the server does not know, opened directly without the list, gets the not-found
		// toast.
		Robolectric.buildActivity(MyztcReplyActivity.class, new Intent().putExtra("guestid", "9999")).setup();
		TestSupport.toastSaid("该问题已不存在或被管理员删除");
	}

	/** A reply needs 2 characters and a login; it shows at once with the member's name, face and place, and the question then lists it first. */
	@Test
	public void replyShowsAtOnceAndIsKept() throws Exception {
		new MemberModel(RuntimeEnvironment.getApplication()).loginout();
		String question = "驾驶证扣满12分后应该怎么办？";
		final MyztcReplyActivity r = open(question);
		// The shared helper drives this screen's own location client with a 10000 ms idle, so the
		// reply carries PLACE as its address.
		MyztcAddActivityTest.place(r.mLocationClient, 10000);
		TextView input = (TextView) r.findViewById(R.id.b_text);
		// One character is under the minimum of 2. The length toast appears while logged out, so
		// here the length check runs before the login check, the reverse of the add screen.
		input.setText("好");
		r.findViewById(R.id.b_srh).performClick();
		assertEquals("内容不可少于2个字符", ShadowToast.getTextOfLatestToast());
		final String content = "谢谢，已经知道怎么办了" + System.nanoTime();
		input.setText(content);
		r.findViewById(R.id.b_srh).performClick();
		assertEquals("您未登录，请先设置用户", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Giving member 15 a face URL on the server before logging in lets the wait below see the
		// face image arrive.
		TestSupport.server().member("15").put("face", ReplacementServer.BASE + "uploadfile/face/10.png");
		TestSupport.loginAs("15");
		r.findViewById(R.id.b_srh).performClick();
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The wait needs both the reply box shown and a face drawable 64 wide, so the
				// downloaded face has been set.
				return r.findViewById(R.id.userreply).getVisibility() == View.VISIBLE
						&& MyztcActivityTest.width(((ImageView) r.findViewById(R.id.user_userface)).getDrawable()) == 64;
			}
		});
		assertEquals(content, text(r, R.id.user_title));
		assertEquals("zhouba", text(r, R.id.user_nickname));
		assertEquals(MyztcAddActivityTest.PLACE, text(r, R.id.user_address));
		// A successful send clears the input.
		assertEquals("", input.getText().toString());

		// Reopening with the same intent reloads the replies from the server; the newest one must
		// be first.
		final MyztcReplyActivity again = Robolectric.buildActivity(MyztcReplyActivity.class, r.getIntent()).setup().get();
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return again.guestlist.size() > 0;
			}
		});
		assertEquals(content, again.guestlist.getFirst().get("title"));
		// The kept row's nickname is expected to differ from the user_nickname shown right after
		// sending.
		assertEquals("周八", again.guestlist.getFirst().get("nickname"));
		assertEquals(MyztcAddActivityTest.PLACE, again.guestlist.getFirst().get("address"));
	}

	/** A new member (no nickname yet) replies: the reply's row reads 匿名用户, also in a row view that showed another reply. */
	@Test
	public void replyWithoutNicknameReadsAnonymous() throws Exception {
		TestSupport.server();
		// register leaves a fresh member logged in with no nickname, so the reply goes through
		// without the login dialog.
		MemberActivityTest.register();
		final MyztcReplyActivity r = open("驾驶证扣满12分后应该怎么办？");
		((TextView) r.findViewById(R.id.b_text)).setText("新会员的回复" + System.nanoTime());
		r.findViewById(R.id.b_srh).performClick();
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return r.findViewById(R.id.userreply).getVisibility() == View.VISIBLE;
			}
		});
		final MyztcReplyActivity again = Robolectric.buildActivity(MyztcReplyActivity.class, r.getIntent()).setup().get();
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// More than one row means the new reply and at least one other reply are both
				// listed.
				return again.guestlist.size() > 1;
			}
		});
		// The server keeps the nickname empty; showing 匿名用户 is the adapter's job.
		assertEquals("", again.guestlist.getFirst().get("nickname"));
		// Row 1 is rendered first and its view is then passed as convertView for row 0. This
		// proves the adapter overwrites a recycled name instead of keeping it.
		View other = again.myztcReplyAdapter.getView(1, null, again.guestView);
		assertEquals(again.guestlist.get(1).get("nickname"), text(other, R.id.nickname));
		assertEquals("匿名用户", text(again.myztcReplyAdapter.getView(0, other, again.guestView), R.id.nickname));
	}

	// The public list, then a tap on the row of the question with this title.
	private static MyztcReplyActivity open(final String title) throws Exception {
		// The public list is the one started without extras.
		final MyztcActivity list = MyztcActivityTest.start(null);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return MyztcActivityTest.titles(list).contains(title);
			}
		});
		// The tap must start MyztcReplyActivity, and the screen is built from exactly that intent.
		MyztcActivityTest.row(list, title).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(MyztcReplyActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MyztcReplyActivity.class, intent).setup().get();
	}

	// Scrolls the page to its end and lifts the finger after a move, as a drag to the bottom does.
	private static void dragToBottom(MyztcReplyActivity r) {
		ScrollView page = (ScrollView) r.findViewById(R.id.scrollView);
		// Idles the main looper 50 ms before scrolling, so pending main-thread work has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// Scrolling by the child's full height puts the page at its end before the finger is
		// lifted.
		page.scrollTo(0, page.getChildAt(0).getHeight());
		long t = SystemClock.uptimeMillis();
		// A MOVE and then an UP 10 ms later at the same point form the drag the screen reacts to.
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 100, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 10, 100, 0));
	}
}
