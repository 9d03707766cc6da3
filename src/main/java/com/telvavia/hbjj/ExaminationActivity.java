/*
 * Runs a driving-theory style quiz in one of three modes taken from the "mode" extra: "sj" keeps
 * requesting single questions, "sx" requests questions by number, and "mn" is a timed mock exam of
 * 100 questions. With no mode it shows a menu whose three buttons relaunch this activity with a
 * mode and title. Requests go out through doTaskAsync and are handled in doTaskComplete by task
 * id. In mock mode, each fetched question is cached in ExamSqlite as row id = question number;
 * setShowExam reads that cache and getCheckID stores the picks. mnEnd scores the checkflag column,
 * and a Timer posting to the Handler counts measureTime down once per second.
 */
package com.telvavia.hbjj;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.extend.Regular;
import com.telvavia.hbjj.sqllite.ExamSqlite;

import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExaminationActivity extends BaseUi implements View.OnClickListener {

	/**
	 * SJKS and EXTRACT are the task ids passed to doTaskAsync and switched on in doTaskComplete;
	 * sequential and by-id question fetches also travel under SJKS.
	 */
	private static final int SJKS = 1, SXKS = 2, MNKS = 3, EXTRACT = 10;
	/**
	 * Built by setNumBtn; index i is the button for question i + 1, coloured by mnBegin,
	 * getCheckID and mnEnd.
	 */
	Button Btn[];
	/**
	 * Correct option of the question on screen, 1-based, so daanChar[daan - 1] gives its letter (2
	 * gives "B").
	 */
	int daan;
	private Timer measureTimer;
	private MnTimerTask mnTimerTask;
	/**
	 * Query string appended to every request URL.
	 */
	private String httpUrl, urlext = "bigtypeid=87&typeid=112";;
	private String mode = "";
	Integer[] radioID = { R.id.item0, R.id.item1, R.id.item2, R.id.item3 };
	String[] daanChar = { "A", "B", "C", "D" };
	/**
	 * page is the question number on screen; pagetemp is the number asked for, copied into page
	 * only once that question loads, so a failed request leaves page unchanged.
	 */
	int page = 1, pagetemp = 1;
	/**
	 * Question ids from the extract response; mock question n uses extractID[n - 1].
	 */
	Integer[] extractID = new Integer[100];
	Integer[] qNum = new Integer[100];
	ExamSqlite dbExam = new ExamSqlite(this);
	/**
	 * True once the mock exam has ended: options stay disabled, picks are no longer stored and
	 * each shown question displays its verdict.
	 */
	Boolean closeFlag = false;
	TextView resultNotice;
	/**
	 * Seconds left in the mock exam: 45 * 60 = 2700.
	 */
	int measureTime = 45 * 60;
	/**
	 * Last picked option, 1-based; -1 means nothing picked on this question yet.
	 */
	private int userInput = -1;
	String menu = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 设置方向：不随传感器旋转
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		// Orientation is requested before the base onCreate runs, so the screen does not rotate
		// and recreate the activity mid-exam.
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		// The title falls back to the empty string when the extra is missing.
		if (bundle != null && bundle.containsKey("menu")) {
			menu = bundle.getString("menu");
		}
		if (bundle != null && bundle.containsKey("mode")) {
			mode = bundle.getString("mode");
			if (mode.equals("sj")) {
				setContentView(R.layout.activity_jkkt_mnks);
				setTopTitle(menu);
				// This mode only moves forward, so the number grid, clock, finish and previous
				// buttons are hidden.
				final RelativeLayout qNum = (RelativeLayout) findViewById(R.id.Qnum);
				qNum.setVisibility(View.GONE);
				final TextView showtime = (TextView) findViewById(R.id.showtime);
				final Button finish = (Button) findViewById(R.id.finish);
				final Button lastway = (Button) findViewById(R.id.lastway);
				showtime.setVisibility(View.GONE);
				finish.setVisibility(View.GONE);
				lastway.setVisibility(View.GONE);
				StringBuffer stringBuffer = new StringBuffer();
				stringBuffer.append("http://service.example/phone/szjj_service/examQuestion?mode=sj&");
				stringBuffer.append(urlext);
				httpUrl = stringBuffer.toString();
				// Loads the first question; the next button resends this same URL.
				doTaskAsync(SJKS, httpUrl);

				// 下一题
				final Button nextway = (Button) findViewById(R.id.nextway);
				nextway.setOnClickListener(this);
				listenerItem();
			} else if (mode.equals("sx")) {
				setContentView(R.layout.activity_jkkt_mnks);
				setTopTitle(menu);
				final RelativeLayout qNum = (RelativeLayout) findViewById(R.id.Qnum);
				qNum.setVisibility(View.GONE);
				final TextView showtime = (TextView) findViewById(R.id.showtime);
				final Button finish = (Button) findViewById(R.id.finish);
				final Button submit = (Button) findViewById(R.id.submit);
				showtime.setVisibility(View.GONE);
				finish.setVisibility(View.GONE);
				submit.setVisibility(View.VISIBLE);
				// The numeric field lets the user type a question number, which the submit button
				// fetches.
				final EditText input = (EditText) findViewById(R.id.input);
				input.setVisibility(View.VISIBLE);
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
				final TextView keyboard_hidden = (TextView) findViewById(R.id.keyboard_hidden);
				// Focus goes to this view instead of the number field when the screen opens.
				keyboard_hidden.requestFocus();
				page = 1;
				pagetemp = 1;
				StringBuffer stringBuffer = new StringBuffer();
				stringBuffer.append("http://service.example/phone/szjj_service/examQuestion?mode=sx&");
				stringBuffer.append(urlext);
				httpUrl = stringBuffer.toString();
				doTaskAsync(SJKS, httpUrl);
				// 下一题
				final Button nextway = (Button) findViewById(R.id.nextway);
				nextway.setOnClickListener(this);
				// 上一题
				final Button lastway = (Button) findViewById(R.id.lastway);
				lastway.setOnClickListener(this);
				// 提交
				final Button submitBtn = (Button) findViewById(R.id.submit);
				submitBtn.setOnClickListener(this);
				listenerItem();
			} else if (mode.equals("mn")) {
				setContentView(R.layout.activity_jkkt_mnks);
				setTopTitle(menu);
				// setNumBtn has to run first, because mnBegin tags and wires every entry of Btn.
				setNumBtn();
				mnBegin();
			}
		} else {
			// No mode given: show the menu of three exam types.
			setContentView(R.layout.activity_jkkt);
			setTopTitle(menu);
			final Button sjks = (Button) findViewById(R.id.sjks);
			final Button sxks = (Button) findViewById(R.id.sxks);
			final Button mnks = (Button) findViewById(R.id.mnks);

			sjks.setOnClickListener(this);
			sxks.setOnClickListener(this);
			mnks.setOnClickListener(this);
		}

	}

	/**
	 * The first tick comes after one second, then one per second; ticks reach the UI through
	 * handler.
	 */
	public void measureBegin() {
		measureTimer = new Timer();
		mnTimerTask = new MnTimerTask();
		measureTimer.schedule(mnTimerTask, 1000, 1000);
	}

	public void mnBegin() {
		final RadioGroup itembox = (RadioGroup) findViewById(R.id.itembox);
		// The pick listener is detached while the exam resets and re-attached by listenerItem at
		// the end.
		itembox.setOnCheckedChangeListener(null);
		String[] params = { "0" };
		// Deletes every cached row (all ids are at least 0), so each question of the new exam is
		// fetched fresh.
		dbExam.delete("id>=?", params);

		StringBuffer stringBuffer = new StringBuffer();

		// Asks for 100 question ids; doTaskComplete then fetches question 1.
		stringBuffer.append("http://service.example/phone/szjj_service/examExtract?num=100&");
		stringBuffer.append(urlext);
		httpUrl = stringBuffer.toString();
		doTaskAsync(EXTRACT, httpUrl);
		// Clearing the flag lets picks be stored and options enabled again after a restart.
		closeFlag = false;

		final Button finish = (Button) findViewById(R.id.finish);
		finish.setText("结束答题");
		final TextView defen = (TextView) findViewById(R.id.defen);
		defen.setVisibility(View.GONE);
		final TextView showtime = (TextView) findViewById(R.id.showtime);
		showtime.setText("");

		// 下一题
		final Button nextway = (Button) findViewById(R.id.nextway);
		nextway.setOnClickListener(this);
		// 上一题
		final Button lastway = (Button) findViewById(R.id.lastway);
		lastway.setOnClickListener(this);

		// 完成答题
		finish.setOnClickListener(this);

		// A restart only comes from the finish button after mnEnd has cancelled the old timer;
		// measureBegin then replaces both the timer and its task.
		if (measureTimer != null) {
			if (mnTimerTask != null) {
				mnTimerTask = null;
			}
		}
		// 每次开始答题都重新计时
		measureTime = 45 * 60;
		measureBegin();
		listenerItem();

		for (int k = 0; k < 100; k++) {
			qNum[k] = k;
		}
		// Each button carries its index as a tag, so a click on index 4 shows question 5 through
		// setShowExam.
		for (int k = 0; k < Btn.length; k++) {
			Btn[k].setTag(k);
			Btn[k].setBackgroundColor(Color.rgb(230, 230, 230));
			Btn[k].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int i = (Integer) v.getTag();
					pagetemp = i + 1;
					setShowExam(pagetemp);
				}
			});
		}
	}

	/**
	 * Lays out 100 buttons, six per row, each a sixth of the screen wide and 80 px high, with ids
	 * 2000 + i. On a 720 px screen the buttons are 120 px wide; button i = 6 opens row two at left
	 * 0, top 1 * 80 + 20 = 100.
	 */
	public void setNumBtn() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int tag_w = width / 6;
		int tag_h = 80;
		int hline_num = 6;
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.Qnum);
		Btn = new Button[100];
		int j = -1;
		for (int i = 0; i < 100; i++) {
			Btn[i] = new Button(this);
			Btn[i].setId(i + 2000);
			Btn[i].setText(String.valueOf(i + 1));
			RelativeLayout.LayoutParams btParams = new RelativeLayout.LayoutParams(
					tag_w, tag_h);
			// j rises at every multiple of six, so i = 0 sets row 0 and i = 6 sets row 1.
			if (i % hline_num == 0)
				j++;
			btParams.leftMargin = (i % hline_num) * tag_w;
			btParams.topMargin = j * tag_h + 20;
			layout.addView(Btn[i], btParams);
		}
	}

	public void mnEnd() {
		closeFlag = true;
		// Setting closeFlag first stops getCheckID from storing picks from here on.
		measureTimer.cancel();
		String[] params = { "1" };
		// Cached rows answered correctly, in ascending id order, at most 100.
		ArrayList<ArrayList<String>> infos = dbExam.getAllContent(
				"checkflag=?", params, "id ASC", "0,100");
		int rightNum = infos.size();
		int i = 0;
		int k = 0;
		int rid = 0;
		// rid walks the sorted correct ids as button indexes (id - 1) and advances on each match.
		// Correct ids 2 and 5 give rid 1, then 4, so buttons 1 and 4 get the first colour and the
		// rest get the second. With no correct rows rid stays -1 and matches nothing.
		if (rightNum > 0) {
			rid = Integer.valueOf(infos.get(k).get(0));
			k++;
		}
		rid--;
		for (i = 0; i < 100; i++) {
			if (i == rid) {
				Btn[i].setBackgroundColor(Color.rgb(183, 217, 24));
				if (k < rightNum) {
					rid = Integer.valueOf(infos.get(k).get(0));
					k++;
					rid--;
				}
			} else {
				Btn[i].setBackgroundColor(Color.rgb(234, 83, 5));
			}
		}

		final TextView defen = (TextView) findViewById(R.id.defen);
		defen.setVisibility(View.VISIBLE);

		StringBuffer defenBuffer = new StringBuffer();
		defenBuffer.append("共答对" + rightNum + "道题, ");

		// A pass needs at least 95 of the 100 questions right.
		if (rightNum >= 95) {
			defenBuffer.append("您已及格。");
		} else {
			defenBuffer.append("您没有及格。");
		}
		defen.setText(defenBuffer.toString());
		for (i = 0; i < radioID.length; i++) {
			RadioButton radioButton = (RadioButton) findViewById(radioID[i]);
			radioButton.setEnabled(false);
		}
		resultNotice = (TextView) findViewById(R.id.result);
		resultNotice.setVisibility(View.VISIBLE);
		// Shows the verdict for the question on screen; with no pick, userInput is -1 and the
		// answer reads as wrong.
		checkResult(userInput);
		final Button finish = (Button) findViewById(R.id.finish);
		// With closeFlag now true, the next click on this button runs mnBegin instead of the
		// confirm dialog.
		finish.setText("重新答题");
		final TextView showtime = (TextView) findViewById(R.id.showtime);
		showtime.setText("时间结束");
	}

	/**
	 * Maps the checked radio id to option index 0–3; a cleared group matches none of radioID, so
	 * clearing it passes nothing to getCheckID.
	 */
	public void listenerItem() {
		final RadioGroup itembox = (RadioGroup) findViewById(R.id.itembox);
		itembox.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int checkid = itembox.getCheckedRadioButtonId();
				for (int i = 0; i < radioID.length; i++) {
					if (checkid == radioID[i]) {
						getCheckID(i);
					}
				}
			}
		});
	}

	/**
	 * k is 1-based like daan; k = 2 with daan = 3 shows the wrong-answer text naming "C".
	 */
	public void checkResult(int k) {
		// 答案提示
		resultNotice = (TextView) findViewById(R.id.result);
		if (k == daan) {
			resultNotice.setTextColor(Color.rgb(91, 177, 21));
			resultNotice.setText("选择正确");
		} else {
			resultNotice.setTextColor(Color.rgb(234, 83, 5));
			resultNotice.setText("选择错误，正确答案是" + daanChar[daan - 1]);
		}
	}

	/**
	 * In "sj" and "sx" a pick shows its verdict at once and disables all options, so each question
	 * gets one try. In "mn" the pick is only written to the cached row of the shown question, and
	 * verdicts wait for mnEnd.
	 */
	public void getCheckID(int k) {
		userInput = k + 1;
		if (mode.equals("sj") || mode.equals("sx")) {
			resultNotice = (TextView) findViewById(R.id.result);
			resultNotice.setVisibility(View.VISIBLE);
			checkResult(k + 1);
			for (int i = 0; i < radioID.length; i++) {
				RadioButton radioButton = (RadioButton) findViewById(radioID[i]);
				radioButton.setEnabled(false);
			}
		} else if (mode.equals("mn")) {
			String[] params = { String.valueOf(page) };
			ArrayList<ArrayList<String>> infos = dbExam.getAllContent("id=?",
					params, "id ASC", "0,1");
			// Picks on a question whose row is not cached yet are not stored.
			if (infos.size() > 0) {
				if (closeFlag)
					return;
				// Marks this question's grid button as answered.
				Btn[page - 1].setBackgroundColor(Color.rgb(200, 200, 200));

				// Column 3 of the cached row holds the correct option.
				int right = Integer.valueOf(infos.get(0).get(3));
				ContentValues dbValues = new ContentValues();
				dbValues.put("input", k + 1);
				if (right == k + 1) {
					dbValues.put("checkflag", 1);
				} else {
					dbValues.put("checkflag", 0);
				}
				String[] params1 = { String.valueOf(page) };
				dbExam.updateSql(dbValues, "id=?", params1);
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		Bundle bundle;
		switch (v.getId()) {
		case R.id.submit:
			EditText input = (EditText) findViewById(R.id.input);
			String inputV = input.getText().toString();
			// Numbers below 1 are raised to 1; larger ones go to the server, whose returned page
			// number doctorTaskComplete uses to adjust page.
			if (Regular.checkInteger(inputV)) {
				pagetemp = Integer.valueOf(inputV);
				if (pagetemp < 1) {
					pagetemp = 1;
				}
				StringBuffer stringBuffer = new StringBuffer();
				stringBuffer.append("http://service.example/phone/szjj_service/examQuestion?mode=sx&");
				stringBuffer.append(urlext);
				stringBuffer.append("&page=" + pagetemp);
				httpUrl = stringBuffer.toString();
				doTaskAsync(SJKS, httpUrl);
			} else {
				toast("请输入正确的题号");
			}
			break;

		case R.id.sjks:
			// The three menu buttons open a new instance of this activity with a mode and its
			// title.
			intent = new Intent(this, ExaminationActivity.class);
			bundle = new Bundle();
			bundle.putString("mode", "sj");
			bundle.putString("menu", "随机考试");
			intent.putExtras(bundle);
			startActivity(intent);
			break;

		case R.id.sxks:
			intent = new Intent(this, ExaminationActivity.class);
			bundle = new Bundle();
			bundle.putString("mode", "sx");
			bundle.putString("menu", "顺序考试");
			intent.putExtras(bundle);
			startActivity(intent);
			break;

		case R.id.mnks:
			intent = new Intent(this, ExaminationActivity.class);
			bundle = new Bundle();
			bundle.putString("mode", "mn");
			bundle.putString("menu", "模拟考试");
			intent.putExtras(bundle);
			startActivity(intent);
			break;

		case R.id.lastway:
			if (mode.equals("sx")) {
				// Steps back from page rather than pagetemp, so an earlier failed request does not
				// shift the count; question 1 stays at 1.
				pagetemp = page;
				if (pagetemp > 1) {
					pagetemp--;
				}
				StringBuffer stringBuffer = new StringBuffer();
				stringBuffer.append("http://service.example/phone/szjj_service/examQuestion?mode=sx&");
				stringBuffer.append(urlext);
				stringBuffer.append("&page=" + pagetemp);
				httpUrl = stringBuffer.toString();
				doTaskAsync(SJKS, httpUrl);
			} else if (mode.equals("mn")) {
				pagetemp = page;
				if (pagetemp > 1) {
					pagetemp--;
				}
				setShowExam(pagetemp);
			}
			break;

		case R.id.nextway:
			if (mode.equals("sj")) {
				// Resends the last request for another question in this mode.
				doTaskAsync(SJKS, httpUrl);
			} else if (mode.equals("sx")) {
				pagetemp = page;
				pagetemp++;
				StringBuffer stringBuffer = new StringBuffer();
				stringBuffer.append("http://service.example/phone/szjj_service/examQuestion?mode=sx&");
				stringBuffer.append(urlext);
				stringBuffer.append("&page=" + pagetemp);
				httpUrl = stringBuffer.toString();
				doTaskAsync(SJKS, httpUrl);
			} else if (mode.equals("mn")) {
				pagetemp = page;
				pagetemp++;
				// Next on question 100 stays at question 100.
				if (pagetemp > 100)
					pagetemp = 100;
				setShowExam(pagetemp);
			}
			break;

		case R.id.finish:
			if (!closeFlag) {
				endExamDialog();
			} else {
				mnBegin();
			}
			break;
		}
	}

	/**
	 * Shows mock question n from the cache or, on a miss, fetches it by id. Callers set pagetemp
	 * to n first, because page is copied from pagetemp.
	 */
	public void setShowExam(int n) {
		userInput = -1;
		String question, item;
		String[] params = { String.valueOf(n) };
		ArrayList<ArrayList<String>> infos = dbExam.getAllContent("id=?",
				params, "id ASC", "0,1");
		if (infos.size() > 0) {
			page = pagetemp;
			ArrayList<String> rRow = infos.get(0);
			question = rRow.get(2);
			item = rRow.get(6);
			daan = Integer.valueOf(rRow.get(3));
			int input = Integer.valueOf(rRow.get(4));
			// The stored pick is restored below without the listener, so it counts as the last pick.
			userInput = input;
			String thumb = rRow.get(7);
			RadioGroup itembox = (RadioGroup) findViewById(R.id.itembox);
			// Detached so that restoring the stored pick neither rewrites the row nor fires a
			// verdict; listenerItem re-attaches it at the end.
			itembox.setOnCheckedChangeListener(null);
			itembox.clearCheck();
			// Options are cached joined by "<s>", as built in doTaskComplete.
			String[] itemArr = item.split("<s>");
			for (int i = 0; i < radioID.length; i++) {
				RadioButton radioButton = (RadioButton) findViewById(radioID[i]);
				if (i < itemArr.length) {
					radioButton.setText(itemArr[i]);
					// A stored input of 0 means unanswered and checks no option.
					if (input == i + 1) {
						radioButton.setChecked(true);
					} else {
						radioButton.setChecked(false);
					}
					if (closeFlag) {
						radioButton.setEnabled(false);
					} else {
						radioButton.setEnabled(true);
					}
				} else {
					radioButton.setText("");
					radioButton.setChecked(false);
					radioButton.setEnabled(false);
				}
			}
			TextView vquestion = (TextView) findViewById(R.id.question);
			vquestion.setText("");
			vquestion.setText("第" + n + "题： " + question);
			TextView resultNotice = (TextView) findViewById(R.id.result);
			// After the exam ends, revisiting a question shows its verdict for the stored pick.
			if (closeFlag) {
				resultNotice.setVisibility(View.VISIBLE);
				checkResult(input);
			} else {
				resultNotice.setVisibility(View.GONE);
			}
			ImageView pic = (ImageView) findViewById(R.id.pic);
			if (thumb != null && !thumb.equals("")) {
				pic.setVisibility(View.VISIBLE);
				pic.setImageBitmap(stringtoBitmap(thumb));
			} else {
				pic.setVisibility(View.GONE);
			}
			listenerItem();
		} else {
			// Not cached: fetch by id; the SJKS result then caches it under page, which takes n
			// from pagetemp.
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("http://service.example/phone/szjj_service/examQuestion?mode=id&");
			stringBuffer.append(urlext);
			stringBuffer.append("&id=" + extractID[n - 1]);
			httpUrl = stringBuffer.toString();
			doTaskAsync(SJKS, httpUrl);
		}
	}

	/**
	 * Confirms before ending; only the positive button calls mnEnd, and the other just closes the
	 * dialog.
	 */
	public void endExamDialog() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder
				.setTitle("温馨提示：")
				.setMessage("确定要完成答题吗？")
				.setNegativeButton("继续答题",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton("完成答题",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mnEnd();
								dialog.dismiss();
							}
						});
		Dialog dialog = alertBuilder.create();
		dialog.show();
	}

	/**
	 * Runs on the Timer's thread, so it only posts message 100; the views are touched in handler,
	 * which runs on the main thread it was created on.
	 */
	class MnTimerTask extends TimerTask {
		@Override
		public void run() {
			Message message = new Message();
			message.what = 100;
			handler.sendMessage(message);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				TextView showtime = (TextView) findViewById(R.id.showtime);

				// 2699 seconds shows as "44:59".
				measureTime--;
				int m = measureTime / 60;
				int s = measureTime % 60;
				StringBuffer stringBuffer = new StringBuffer();
				if (m < 10)
					stringBuffer.append("0");
				stringBuffer.append(String.valueOf(m));
				stringBuffer.append(":");
				if (s < 10)
					stringBuffer.append("0");
				stringBuffer.append(String.valueOf(s));

				// Both parts reach zero only when measureTime hits 0, which ends the exam.
				if (m <= 0 && s <= 0) {
					showtime.setText("时间结束");
					mnEnd();
					break;
				}
				showtime.setText(stringBuffer.toString());
				break;
			}
		}
	};

	@Override
	public void doTaskComplete(int taskid, String result) {
		super.doTaskComplete(taskid, result);
		// Any parse or view error is caught and printed, leaving the screen as it was.
		try {

			JSONObject jsonObject = new JSONObject(result);
			String status = jsonObject.getString("status");
			String wenti;
			ImageView pic;
			TextView vquestion;
			JSONArray jsonArrayItem;
			String itemString;
			String thumb = "";
			switch (taskid) {
			case EXTRACT:
				if (status.equals("1")) {
					JSONArray jsonArray = jsonObject.getJSONArray("xx");
					int num = jsonArray.length();
					// Fills extractID in response order, then fetches question 1 and resets both
					// counters to 1.
					for (int i = 0; i < num; i++) {
						JSONObject oj = jsonArray.getJSONObject(i);
						extractID[i] = oj.optInt("id");
					}
					StringBuffer stringBuffer = new StringBuffer();
					stringBuffer.append("http://service.example/phone/szjj_service/examQuestion?mode=id&");
					stringBuffer.append(urlext);
					stringBuffer.append("&id=" + extractID[0]);
					httpUrl = stringBuffer.toString();
					page = 1;
					pagetemp = 1;
					doTaskAsync(SJKS, httpUrl);
				}
				break;
			case SJKS:
				if (status.equals("1")) {
					// The requested number becomes the shown one only on a successful response.
					page = pagetemp;
					final RadioGroup itembox = (RadioGroup) findViewById(R.id.itembox);
					itembox.clearCheck();

					daan = jsonObject.getInt("daan"); // 正确答案所在序号
					wenti = jsonObject.getString("wenti");
					jsonArrayItem = jsonObject.getJSONArray("xx");
					pic = (ImageView) findViewById(R.id.pic);
					if (jsonObject.has("pic")) {
						pic.setVisibility(View.VISIBLE);
						String authpic = jsonObject.getString("pic");
						pic.setImageBitmap(stringtoBitmap(authpic));
						thumb = authpic;
					} else {
						pic.setVisibility(View.GONE);
					}

					TextView resultNotice = (TextView) findViewById(R.id.result);
					// A question first fetched after the exam ended was never answered, so it is
					// shown as wrong.
					if (closeFlag) {
						resultNotice.setVisibility(View.VISIBLE);
						resultNotice.setTextColor(Color.rgb(234, 83, 5));
						resultNotice.setText("选择错误，正确答案是"
								+ daanChar[daan - 1]);
					} else {
						resultNotice.setVisibility(View.GONE);
					}
					int num = jsonArrayItem.length();
					itemString = "";
					// Options are labelled A–D on the buttons and joined with "<s>" into
					// itemString, the form setShowExam splits back apart.
					for (int i = 0; i < radioID.length; i++) {
						if (i < num) {
							JSONObject jsonObject1 = jsonArrayItem
									.getJSONObject(i);
							String c = jsonObject1.getString("c");
							RadioButton radioButton = (RadioButton) findViewById(radioID[i]);
							radioButton.setText(daanChar[i] + "、 " + c);
							if (i == num - 1) {
								itemString += daanChar[i] + "、 " + c;
							} else {
								itemString += (daanChar[i] + "、 " + c + "<s>");
							}
							if (closeFlag) {
								radioButton.setEnabled(false);
							} else {
								radioButton.setEnabled(true);
							}
							radioButton.setChecked(false);
							radioButton.setVisibility(View.VISIBLE);
						} else {
							RadioButton radioButton = (RadioButton) findViewById(radioID[i]);
							radioButton.setText("");
							radioButton.setChecked(false);
							radioButton.setEnabled(false);
						}
					}

					// Caches the question as row id = page with no pick (input 0, checkflag 0),
					// updating the row if it already exists.
					if (mode.equals("mn")) {
						ContentValues dbValues = new ContentValues();
						dbValues.put("examid", extractID[page - 1]);
						dbValues.put("question", wenti);
						dbValues.put("answer", daan);
						dbValues.put("input", 0);
						dbValues.put("checkflag", 0);
						dbValues.put("item", itemString);
						dbValues.put("thumb", thumb);

						String[] params = { String.valueOf(page) };
						ArrayList<ArrayList<String>> infos = dbExam
								.getAllContent("id=?", params, "id ASC", "0,1");
						if (infos.size() > 0) {
							dbExam.updateSql(dbValues, "id=?", params);
						} else {
							dbValues.put("id", page);
							if (page > 0) {
								dbExam.create(dbValues);
							}
						}
					}

					vquestion = (TextView) findViewById(R.id.question);
					if (mode.equals("mn")) {
						vquestion.setText("第" + page + "题： " + wenti);
					} else if (mode.equals("sx")) {
						// The server returns the page it served; if that is below the requested
						// one, page drops to it so previous and next continue from a real number.
						int p = jsonObject.getInt("page");
						if (page > p) {
							page = p;
						}
						vquestion.setText("第" + p + "题： " + wenti);
						EditText input = (EditText) findViewById(R.id.input);
						input.setText(String.valueOf(page));
					} else {
						vquestion.setText("");
						// Random-mode question text is rendered as HTML, with images loaded
						// through imgGetter2.
						vquestion.append(Html.fromHtml(wenti, imgGetter2, null));
					}
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the image URL and reads it while the HTML is being built; on any failure it returns a
	 * null drawable, otherwise it sizes the drawable to its natural width and height.
	 */
	Html.ImageGetter imgGetter2 = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			try {
				URL url = new URL(source);
				drawable = Drawable.createFromStream(url.openStream(), "");

			} catch (Exception e) {
				return drawable;
			}
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());

			return drawable;
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Leaving the mock exam stops its clock and wipes its cached rows so the next start is fresh.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (mode != null && mode.equals("mn")) {
				measureTimer.cancel();
				String[] params = { "0" };
				dbExam.delete("id>=?", params);
			}
			finish();
		}
		// The key event is still passed to the base class after finish.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Fixed 100 cells, each showing qNum at its position (0 to 99 as filled in mnBegin), with
	 * views reused through ViewHolder.
	 */
	class GridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return 100;
		}

		class ViewHolder {
			TextView text;
			LinearLayout lview;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private ViewHolder holder;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(ExaminationActivity.this)
						.inflate(R.layout.tag_exam_qnum, null);
				holder.text = (TextView) convertView.findViewById(R.id.numtext);
				holder.lview = (LinearLayout) convertView.findViewById(R.id.numbox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.text.setText(String.valueOf(qNum[position]));

			return convertView;
		}
	}

}
