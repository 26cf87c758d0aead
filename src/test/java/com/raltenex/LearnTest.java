/*
 * Tests the learning screen's five tabs and the screens its rows open: teacher article, membership
 * offer, group chat, login, video player, post with comments and image viewer. Several screens
 * take their content from static setters such as setArtID, setId and setWebNewsImages, so each
 * test sets these before building the activity. open and tap wait until the shown adapter has
 * rows, and shown picks the ListView or, when that is not visible, the GridView. follow consumes
 * the next started intent, checks its target class and builds that activity from it, so one test
 * can walk a chain of screens.
 */
package com.raltenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The learning screen with its five tabs, the image viewer, the interaction post, the video page. */
public class LearnTest extends AppTestBase {

	static <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// An implicit intent such as a rong link has no component, so this fails with
		// NullPointerException for it.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// Builds the target from that same intent so its extras arrive; setup runs the lifecycle
		// through resume.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static void waitStarted(Activity a) {
		// peek does not consume the start, so a later getNextStartedActivity still returns the
		// same intent.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Row pos of a ListView/GridView, as the adapter builds it. */
	static View row(AdapterView<?> list, int pos) {
		// A null convertView builds a fresh row on each call; ListView and GridView are both
		// ViewGroups, so the cast holds.
		return list.getAdapter().getView(pos, null, (ViewGroup) list);
	}

	static int rowOf(AdapterView<?> list, int id, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text(row(list, i), id).equals(title)) {
				return i;
			}
		}
		// Throws rather than returning -1, so a missing title fails with that title in the
		// message.
		throw new AssertionError("no row " + title);
	}

	static void clickDialogButton(int id) {
		// Looks for the button in the newest dialog only.
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	static JSONObject api(Applicationi app, String query) throws Exception {
		// Unlike DirectoryTest.api it uses openStream, and the query is sent exactly as given.
		try (InputStream in = new URL(app.getJumpUrl() + "index.php?app=1&" + query).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Opens the learning screen on a tab, as MainActivity does, and waits for its list. */
	static TheteacherActivity open(String tab) {
		// The tab is static, so it must be set before the build; the codes used here are 0
		// teachers, 1 classroom, 2 interaction, 3 video and 4 news.
		TheteacherActivity.setArtID(tab);
		TheteacherActivity a = Robolectric.buildActivity(TheteacherActivity.class).setup().get();
		waitFor(() -> shown(a).getAdapter() != null && shown(a).getAdapter().getCount() > 0);
		return a;
	}

	/** The list or grid the current tab shows. */
	static AdapterView<?> shown(Activity a) {
		View list = a.findViewById(R.id.listView1);
		// Returns the grid whenever the list is not visible, even if the grid is hidden too.
		return (AdapterView<?>) (list.getVisibility() == View.VISIBLE ? list : a.findViewById(R.id.gridView1));
	}

	static void tap(Activity a, int tabId, String firstTitle, int titleId) {
		a.findViewById(tabId).performClick();
		// Waiting for the first row's title, not only for a non-empty adapter, keeps the list left
		// from the previous tab from passing.
		waitFor(() -> shown(a).getAdapter() != null && shown(a).getAdapter().getCount() > 0 && text(row(shown(a), 0), titleId).equals(firstTitle));
	}

	// ---- learning screen, teachers tab opens the teacher's article ----

	@Test
	public void teachersTabOpensTeacherArticle() {
		TheteacherActivity a = open("0");
		assertEquals("名师", ((TextView) a.findViewById(R.id.TheteachTitle)).getText().toString());
		AdapterView<?> list = shown(a);
		// The click on newsl in a freshly built row still reaches the adapter's listener, which
		// records the start on the activity.
		row(list, rowOf(list, R.id.name, "王老师")).findViewById(R.id.newsl).performClick();
		TheteacherViewActivity v = follow(a, TheteacherViewActivity.class);
		waitFor(() -> text(v.getWindow().getDecorView(), R.id.Arttitle).equals("王老师"));
		WebView body = (WebView) v.findViewById(R.id.ArtCont);
		// Checks the HTML handed to loadDataWithBaseURL, not a loaded URL.
		assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("擅长启发式教学"));
	}

	/** Each reply fills its own list: product → grid, article 3 → teachers, 24 → interaction, member → news. */
	@Test
	public void eachTabAndSwitchFillsItsList() {
		TheteacherActivity a = open("1");
		// The classroom tab shows the VIP/ordinary switch and uses the grid.
		assertEquals(View.VISIBLE, a.findViewById(R.id.viporp).getVisibility());
		AdapterView<?> grid = shown(a);
		assertEquals(R.id.gridView1, grid.getId());
		assertEquals(2, grid.getAdapter().getCount());
		rowOf(grid, R.id.title, "VIP冲刺班");
		// putonginfo switches to the ordinary side, which also holds two classes.
		tap(a, R.id.putonginfo, "学习方法交流课", R.id.title);
		assertEquals(2, shown(a).getAdapter().getCount());
		rowOf(shown(a), R.id.title, "免费公开课");

		// videol moves to the VIP videos; putonginfo then shows the ordinary ones.
		a.findViewById(R.id.videol).performClick();
		waitFor(() -> text(row(shown(a), 0), R.id.title).startsWith("VIP数学"));
		tap(a, R.id.putonginfo, "作文开头怎么写", R.id.title);

		// msl shows three teachers and hides the VIP/ordinary switch.
		tap(a, R.id.msl, "孙老师", R.id.name);
		assertEquals(3, shown(a).getAdapter().getCount());
		assertEquals(View.GONE, a.findViewById(R.id.viporp).getVisibility());

		tap(a, R.id.hdl, "本周课堂答疑汇总", R.id.name);
		assertEquals("互动", ((TextView) a.findViewById(R.id.TheteachTitle)).getText().toString());
		assertEquals(3, shown(a).getAdapter().getCount());

		// zyl shows the news list with four rows.
		tap(a, R.id.zyl, "期中考试复习要点", R.id.name);
		assertEquals(4, shown(a).getAdapter().getCount());
	}

	/** group_join: 200 opens the group chat, 400 offers membership (410, paying the class: PayTest); logged out → log in. */
	@Test
	public void classroomJoinCodes() {
		logIn("1", "13800000001", "1", "");
		TheteacherActivity a = open("1");
		AdapterView<?> grid = shown(a);
		// User 1 has gid 1, and for this class the join reply offers membership in a CustomDialog
		// whose positive button opens OpenMemberActivity.
		row(grid, rowOf(grid, R.id.title, "VIP冲刺班")).findViewById(R.id.linear1).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.raltenex.lib.CustomDialog);
		assertEquals("提示", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.ctitle));
		clickDialogButton(R.id.positiveButton); // 开通会员
		follow(a, OpenMemberActivity.class);

		tap(a, R.id.putonginfo, "学习方法交流课", R.id.title);
		// The free class joins and starts a rong group chat for group 423 only after the request
		// returns, hence waitStarted.
		row(shown(a), rowOf(shown(a), R.id.title, "免费公开课")).findViewById(R.id.linear1).performClick();
		waitStarted(a);
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertTrue(String.valueOf(chat), chat.getData() != null);
		assertEquals("rong", chat.getData().getScheme());
		assertEquals("/conversation/group", chat.getData().getPath());
		assertEquals("423", chat.getData().getQueryParameter("targetId"));

		// An empty user id counts as logged out, so a row tap goes to the login screen.
		app.setUserId("");
		row(shown(a), 0).findViewById(R.id.linear1).performClick();
		follow(a, UserLoginActivity.class);
	}

	/** Videos: the VIP tab plays for VIP only (others get the prompt), the ordinary tab plays for all, and the VIP tab is VIP again after a tab change. */
	@Test
	public void videoTabPlaysOrPromptsMembership() {
		logIn("1", "13800000001", "1", "");
		TheteacherActivity a = open("3");
		// Tab 3 opens on the VIP videos, and with gid 1 the first row shows the membership prompt.
		row(shown(a), 0).findViewById(R.id.linear1).performClick();
		assertEquals("会员提示", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.ctitle));
		clickDialogButton(R.id.positiveButton);
		follow(a, OpenMemberActivity.class);

		tap(a, R.id.putonginfo, "作文开头怎么写", R.id.title);
		row(shown(a), rowOf(shown(a), R.id.title, "英语口语入门")).findViewById(R.id.linear1).performClick();
		follow(a, ShowVideoActivity.class);
		// The tap sets ShowVideoActivity's static id to the tapped video, 411.
		assertEquals("411", ShowVideoActivity.getId());

		// After leaving for the classroom tab and coming back, the video list is the VIP one
		// again; clearing dialogs first means the check sees only the dialog from this tap.
		tap(a, R.id.ktl, "VIP冲刺班", R.id.title);
		a.findViewById(R.id.videol).performClick();
		waitFor(() -> text(row(shown(a), 0), R.id.title).startsWith("VIP数学"));
		ShadowDialog.reset();
		row(shown(a), 0).findViewById(R.id.linear1).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof com.raltenex.lib.CustomDialog);
		assertEquals(null, shadowOf(a).getNextStartedActivity());

		// With gid 3 the same row opens the player instead of the prompt.
		app.setGid("3");
		row(shown(a), 0).findViewById(R.id.linear1).performClick();
		follow(a, ShowVideoActivity.class);
	}

	@Test
	public void interactionLikeRisesAndRowOpensPost() {
		logIn("1", "13800000001", "1", "");
		TheteacherActivity a = open("2");
		AdapterView<?> list = shown(a);
		View r = row(list, rowOf(list, R.id.name, "大家每天学习多长时间？"));
		assertEquals("12", text(r, R.id.zantextnum));
		assertEquals("1", text(r, R.id.pinglunnum));
		// The like count goes from 12 to 13 on the same row view.
		r.findViewById(R.id.zannum).performClick();
		assertEquals("13", text(r, R.id.zantextnum));
		r.findViewById(R.id.content).performClick();
		follow(a, UserBetweenActivity.class);
		// The post screen's static id is set to the tapped post, 301.
		assertEquals("301", UserBetweenActivity.id);
	}

	/** News rows with images get one thumbnail each; a tap opens the viewer at that image. */
	@Test
	public void newsImageStripOpensViewerAtTappedImage() {
		TheteacherActivity a = open("4");
		AdapterView<?> list = shown(a);
		// One thumbnail per image: this news item has three.
		LinearLayout strip = (LinearLayout) row(list, rowOf(list, R.id.name, "2015年春季课程开始报名")).findViewById(R.id.images);
		assertEquals(View.VISIBLE, strip.getVisibility());
		assertEquals(3, strip.getChildCount());
		assertEquals(View.GONE, row(list, rowOf(list, R.id.name, "新版客户端上线")).findViewById(R.id.images).getVisibility());
		row(list, rowOf(list, R.id.name, "期中考试复习要点")); // a later row built after the strip
		// The third thumbnail, index 2, must still open the viewer at image 2 after another row
		// has been built.
		strip.getChildAt(2).performClick();
		assertEquals(ShowImagesViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Built without the intent: the viewer reads the static images and position that the tap
		// set.
		ShowImagesViewActivity v = Robolectric.buildActivity(ShowImagesViewActivity.class).setup().get();
		assertEquals(2, v.getCurrentItem());
	}

	// ---- image viewer ----

	@Test
	public void imageViewerPagesWithDots() {
		// Each comma-separated path becomes one page; the position is static and set before the
		// build.
		ShowImagesViewActivity.setWebNewsImages("/uploads/pic1.png,/uploads/pic2.png,/uploads/pic3.png");
		ShowImagesViewActivity.setCurrentItem(2);
		ShowImagesViewActivity v = Robolectric.buildActivity(ShowImagesViewActivity.class).setup().get();
		android.support.v4.view.ViewPager vp = (android.support.v4.view.ViewPager) v.findViewById(R.id.vp);
		assertEquals(3, vp.getAdapter().getCount());
		// Dots exist only for the pages present: three images show dot 2 and hide dot 3.
		assertEquals(View.VISIBLE, v.findViewById(R.id.v_dot2).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.v_dot3).getVisibility());
		vp.setCurrentItem(0);
		// On page 0 dot 0 is focused and dot 2 normal; the check reads which drawable resource
		// made each background.
		assertEquals(R.drawable.dot_images_focused, shadowOf(v.findViewById(R.id.v_dot0).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.dot_images_normal, shadowOf(v.findViewById(R.id.v_dot2).getBackground()).getCreatedFromResId());

		// seven images and six dots: the seventh page shows with no dot lit
		ShowImagesViewActivity.setWebNewsImages("/uploads/pic1.png,/uploads/pic2.png,/uploads/pic3.png,/uploads/pic1.png,/uploads/pic2.png,/uploads/pic3.png,/uploads/pic1.png");
		ShowImagesViewActivity.setCurrentItem(0);
		ShowImagesViewActivity seven = Robolectric.buildActivity(ShowImagesViewActivity.class).setup().get();
		android.support.v4.view.ViewPager pages = (android.support.v4.view.ViewPager) seven.findViewById(R.id.vp);
		// Passing through page 5 first lights dot 5, so the check shows it goes dark again on page
		// 6.
		pages.setCurrentItem(5);
		pages.setCurrentItem(6);
		assertEquals(6, seven.getCurrentItem());
		assertEquals(R.drawable.dot_images_normal, shadowOf(seven.findViewById(R.id.v_dot5).getBackground()).getCreatedFromResId());
	}

	// ---- interaction post ----

	@Test
	public void postShowsCommentsAndAddsOne() throws Exception {
		logIn("4", "13800000004", "1", "");
		UserBetweenActivity.setId("301");
		UserBetweenActivity b = Robolectric.buildActivity(UserBetweenActivity.class).setup().get();
		AdapterView<?> list = (AdapterView<?>) b.findViewById(R.id.listView1);
		// Post 301 has one comment before the test adds one.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("大家每天学习多长时间？", ((TextView) b.findViewById(R.id.Arttitle)).getText().toString());
		assertEquals("我每天学习两个小时，大家呢？", ((TextView) b.findViewById(R.id.Artcontent)).getText().toString().trim());

		b.findViewById(R.id.submit).performClick(); // empty: refused, nothing sent
		assertEquals("请输入评论内容！", ShadowToast.getTextOfLatestToast());
		((EditText) b.findViewById(R.id.messword)).setText("每天两小时");
		b.findViewById(R.id.submit).performClick();
		// The new comment comes first in the list, and the input is cleared after the send.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("每天两小时", text(row(list, 0), R.id.content));
		assertEquals("", ((EditText) b.findViewById(R.id.messword)).getText().toString());
		// The server then has it among user 4's comments and in the childcomment reply for id 2.
		assertTrue(api(app, "c=member&a=mycomment&id=4").getString("data").contains("每天两小时"));
		assertTrue(api(app, "c=member&a=childcomment&id=2").getString("data").contains("每天两小时"));
	}

	// ---- video page ----

	@Test
	public void videoPageLoadsPlaysAndAddsFavourite() throws Exception {
		logIn("4", "13800000004", "1", "");
		ShowVideoActivity.setId("401");
		ShowVideoActivity.setArtTile("VIP数学精讲第一课");
		ShowVideoActivity v = Robolectric.buildActivity(ShowVideoActivity.class).setup().get();
		VideoView vv = (VideoView) v.findViewById(R.id.videoView1);
		// Waits until the player has a URI, then fetches that URI over HTTP to check that it
		// serves video/mp4.
		waitFor(() -> shadowOf(vv).getVideoURIString() != null);
		HttpURLConnection video = (HttpURLConnection) new URL(shadowOf(vv).getVideoURIString()).openConnection();
		assertEquals(200, video.getResponseCode());
		assertEquals("video/mp4", video.getContentType());
		assertEquals("VIP数学精讲第一课", ((TextView) v.findViewById(R.id.Arttitle)).getText().toString());

		// The favourite is checked on the server by title, under user 4.
		v.findViewById(R.id.shouchang).performClick();
		waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(api(app, "c=member_favorites&a=sc_goods_list&id=4").getString("data").contains("VIP数学精讲第一课"));

		// Tapping the title opens the video payment screen.
		v.findViewById(R.id.Arttitle).performClick();
		follow(v, ShowVideoPayActivity.class);
	}
}
