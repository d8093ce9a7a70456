/*
 * Tests the app's helpers in isolation under Robolectric: relative date labels, the JSON helpers,
 * typed custom toasts, DAOs over LMSSQLiteOpenHelper tables, and grouping of the title menu read
 * from preferences. Date inputs are built from the current clock with ago, and the expected labels
 * are formatted from the same clock rather than fixed. The title menu test calls
 * resetTitleMenuCache after each change to title_value and before reading the groups.
 */
package com.mivanix.lms;

import static com.mivanix.lms.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;
import android.widget.Toast;

import com.mivanix.lms.bean.Notice;
import com.mivanix.lms.bean.Question;
import com.mivanix.lms.db.dao.FaqDAO;
import com.mivanix.lms.db.dao.NoticeDAO;
import com.mivanix.lms.db.helper.LMSSQLiteOpenHelper;
import com.mivanix.lms.util.DateUtil;
import com.mivanix.lms.util.JSONUtil;
import com.mivanix.lms.util.LMSConfig;
import com.mivanix.lms.util.LMSUtil;
import com.mivanix.lms.util.TitleMenuBean;
import com.mivanix.lms.util.ToastTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 17: utilities offered to callers, the DAOs, and the title menu groups. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	/**
	 * 24 × 60 × 60 × 1000 milliseconds.
	 */
	private static final long DAY = 86400000L;

	/**
	 * Formats the current time minus millis in the dash pattern the date helpers parse. ago(DAY)
	 * is the same clock time one day back.
	 */
	private static String ago(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - millis));
	}

	@Test
	public void relativeDateLabels() throws Exception {
		// relativeToNow accepts a trailing ".0" fraction, and an age of zero still reads as one
		// second ago.
		assertEquals("1秒前", DateUtil.relativeToNow(ago(0) + ".0"));
		Date yesterday = new Date(System.currentTimeMillis() - DAY);
		// One day back gives the yesterday label with HH:mm, two days the day-before label, and
		// ten days month-day plus time.
		assertEquals(new SimpleDateFormat("'昨天' HH:mm").format(yesterday), DateUtil.relativeToNow(ago(DAY)));
		assertEquals(new SimpleDateFormat("'前天' HH:mm").format(new Date(System.currentTimeMillis() - 2 * DAY)),
				DateUtil.relativeToNow(ago(2 * DAY)));
		assertEquals(new SimpleDateFormat("MM-dd HH:mm").format(new Date(System.currentTimeMillis() - 10 * DAY)),
				DateUtil.relativeToNow(ago(10 * DAY)));

		// The short form gives the today label alone, the yesterday and day-before labels with a
		// trailing space, and MM-dd for older dates.
		assertEquals("今天", DateUtil.relativeToShortNow(ago(0)));
		assertEquals("昨天 ", DateUtil.relativeToShortNow(ago(DAY)));
		assertEquals("前天 ", DateUtil.relativeToShortNow(ago(2 * DAY)));
		assertEquals(new SimpleDateFormat("MM-dd").format(new Date(System.currentTimeMillis() - 10 * DAY)),
				DateUtil.relativeToShortNow(ago(10 * DAY)));

		String now = ago(0);
		// The arguments are (time, now). A time one day after now gives zero minutes rather than a
		// negative count. Two hours and one second gives 2 hours, and three days gives 3 days.
		assertEquals("a time after now", "0分钟前", DateUtil.formatTimeAgo(now, ago(DAY)));
		assertEquals("2小时前", DateUtil.formatTimeAgo(ago(2 * 3600000L + 1000), now));
		assertEquals("3天前", DateUtil.formatTimeAgo(ago(3 * DAY), now));
		// strToDate parses only the dash form and throws ParseException for slashes.
		try {
			DateUtil.strToDate("2026/12/01");
			fail("slashes do not parse");
		} catch (ParseException expected) {
		}
	}

	@Test
	public void jsonHelpers() throws Exception {
		// toObj returns null for blank or malformed text instead of throwing.
		assertNull(JSONUtil.toObj("  "));
		assertNull(JSONUtil.toObj("{bad"));
		assertEquals(2, JSONUtil.toJsonArray("[1,2]").length());
		Map<String, String> map = new LinkedHashMap<String, String>();
		// LinkedHashMap keeps insertion order, so the serialized output can be compared as an
		// exact string.
		assertEquals("{}", JSONUtil.map2Json(map));
		map.put("a", "1");
		map.put("b", "x");
		assertEquals("{\"a\":\"1\",\"b\":\"x\"}", JSONUtil.obj2Json(map));
		// Mixed values must round-trip through JSONObject: a number reads back as "5", quotes and
		// backslashes survive escaping, and a null entry becomes JSON null.
		Map<String, Object> mixed = new LinkedHashMap<String, Object>();
		mixed.put("n", 5);
		mixed.put("t", "说 \"好\" \\ 了");
		mixed.put("z", null);
		JSONObject parsed = new JSONObject(JSONUtil.obj2Json(mixed));
		assertEquals("5", parsed.getString("n"));
		assertEquals("说 \"好\" \\ 了", parsed.getString("t"));
		assertTrue(parsed.isNull("z"));
		TitleMenuBean bean = new TitleMenuBean();
		bean.setName("菜单");
		// Serializing the bean writes the capitalized key "Name", while parsing fills the name
		// from the lowercase "name".
		assertEquals("{\"Name\":\"菜单\"}", JSONUtil.obj2Json(bean));
		assertEquals("菜单", ((TitleMenuBean) JSONUtil.parseJsonToObj("{\"name\":\"菜单\"}", TitleMenuBean.class)).getName());
	}

	@Test
	public void toastShowsIconForItsType() {
		// Each toast type sets a different drawable as the background of toast_imageView. The test
		// compares the resource id that drawable was created from.
		ToastTools.showToast(app(), "出错了", ToastTools.TOAST_TYPE_FAILED);
		Toast toast = ShadowToast.getLatestToast();
		assertEquals("出错了", ((TextView) toast.getView().findViewById(R.id.toast_textView)).getText().toString());
		assertEquals(R.drawable.icon_toast_error,
				shadowOf(toast.getView().findViewById(R.id.toast_imageView).getBackground()).getCreatedFromResId());
		ToastTools.showToast(app(), "注意", ToastTools.TOAST_TYPE_WARN);
		assertEquals(R.drawable.icon_toast_wran, shadowOf(ShadowToast.getLatestToast().getView()
				.findViewById(R.id.toast_imageView).getBackground()).getCreatedFromResId());
		assertTrue(ToastTools.ToastOffsetY > 0);
	}

	private static Notice notice(int id, String content) {
		Notice notice = new Notice();
		notice.setNoticeId(id);
		notice.setContent(content);
		return notice;
	}

	@Test
	public void daoTablesFromAnnotationsInsertQueryAndDelete() {
		// The table comes from the Notice class given to the helper. On an empty table,
		// findLatestNotice returns null.
		NoticeDAO dao = new NoticeDAO(new LMSSQLiteOpenHelper(app(), Notice.class));
		assertNull(dao.findLatestNotice());
		dao.insert(notice(7, "seven"));
		dao.insert(notice(3, "three"));
		// Inserting a second row with id 7 returns -1. A second DAO over a new helper then sees
		// exactly two rows, so the rows live in the database rather than in a DAO.
		assertEquals(-1, dao.insert(notice(7, "again")));
		NoticeDAO second = new NoticeDAO(new LMSSQLiteOpenHelper(app(), Notice.class));
		List<Notice> all = second.findAll();
		assertEquals(2, all.size());
		// findAll lists id 3 before id 7, and findLatestNotice returns the id 7 row.
		assertEquals(3, all.get(0).getNoticeId());
		assertEquals("seven", second.findLatestNotice().getContent());
		// The delete methods return the number of rows removed. delete with a matching id but
		// different content removes nothing, and the exact row removes one.
		assertEquals(1, second.deleteById(7));
		assertEquals(0, second.delete(notice(3, "other")));
		assertEquals(1, second.delete(notice(3, "three")));
		assertTrue(second.findAll().isEmpty());

		FaqDAO faq = new FaqDAO(new LMSSQLiteOpenHelper(app(), Question.class));
		// Adding the same read id twice keeps one entry, and the map's value for an id is that id.
		faq.addReadFaq("q9");
		faq.addReadFaq("q9");
		assertEquals(1, faq.getReadFaq().size());
		assertEquals("q9", faq.getReadFaq().get("q9"));
	}

	@Test
	public void titleMenuGroupsByTypeAndBadJsonGivesNoGroups() throws Exception {
		// Three items with two typeids give two groups keyed by typeid. Input order is kept inside
		// a group, so "C" is second under "1".
		LMSUtil.setPreferences(app(), "title_value", "[{\"typeid\":\"1\",\"id\":\"11\",\"name\":\"A\",\"url\":\"u1\"},"
				+ "{\"typeid\":\"2\",\"id\":\"21\",\"name\":\"B\",\"url\":\"u2\"},{\"typeid\":\"1\",\"id\":\"12\",\"name\":\"C\",\"url\":\"u3\"}]");
		resetTitleMenuCache();
		Map<String, List<TitleMenuBean>> groups = LMSConfig.getTitleMenuGroupMap(app());
		assertEquals(2, groups.size());
		assertEquals(2, groups.get("1").size());
		assertEquals("C", groups.get("1").get(1).getName());
		assertEquals("u2", groups.get("2").get(0).getUrl());

		// A single item lacking id, name and url makes the result an empty map rather than a
		// partial one.
		LMSUtil.setPreferences(app(), "title_value", "[{\"typeid\":\"1\"}]");
		resetTitleMenuCache();
		assertTrue(LMSConfig.getTitleMenuGroupMap(app()).isEmpty());
	}
}
