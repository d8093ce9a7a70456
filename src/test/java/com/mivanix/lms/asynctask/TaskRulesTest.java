/*
 * Runs BaseHttpTask and its subclasses without scheduling them as async tasks. The tests call
 * doInBackground and onPostExecute directly on the test thread. That way they check URL building,
 * how a result is routed to the callback, the retry of a refused POST, and each task's reply
 * parsing. Probe is a minimal subclass whose parse returns an empty map, and Recorder keeps only
 * the last callback fired. Replies are given in the wrapped form, an object whose JSONValue string
 * holds the inner JSON.
 */
package com.mivanix.lms.asynctask;

import static com.mivanix.lms.AppTestSupport.*;
import static org.junit.Assert.*;


import com.mivanix.lms.bean.CarTypeSelectBean;
import com.mivanix.lms.bean.LootOrder;
import com.mivanix.lms.bean.Question;
import com.mivanix.lms.db.dao.LootOrderDAO;
import com.mivanix.lms.db.helper.LMSSQLiteOpenHelper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the tasks rest on: GET URLs, the version query, success and failure maps. */
@RunWith(RobolectricTestRunner.class)
public class TaskRulesTest {
	/**
	 * The failure reply shared by the failure checks: State false, the token-expired flag set, and
	 * an error text.
	 */
	private static final String FAILED = wrap("{\"State\":\"false\",\"TokenIsExpire\":\"1\",\"ErrorInfo\":\"令牌已失效\"}");

	/**
	 * Quotes the inner JSON as a string literal and inserts the JSONValue key before it. For
	 * example, wrap("{}") gives {"JSONValue":"{}"}.
	 */
	private static String wrap(String inner) {
		return JSONObject.quote(inner).replaceFirst("^", "{\"JSONValue\":") + "}";
	}

	/**
	 * Each field write replaces the last one, so each scenario uses a fresh Recorder.
	 */
	static class Recorder implements HttpCallback {
		String event;

		public void onReceiveData(HashMap<String, Object> data) {
			event = "data";
		}

		public void onException(Exception e) {
			event = "exception";
		}

		public void onNetWorkInvalid() {
			event = "no network";
		}
	}

	static class Probe extends BaseHttpTask {
		/**
		 * The varargs form builds a GET whose params become path segments. The form-map form
		 * builds a POST and has no callback.
		 */
		Probe(HttpCallback callBack, String url, String... params) {
			super(callBack, url, params);
		}

		Probe(String url, HashMap<String, String> form) {
			super(null, url, form);
		}

		/**
		 * An empty map lets any reply that passes the base checks reach onReceiveData.
		 */
		@Override
		protected HashMap<String, Object> parseResponseToMap(String response) {
			return new HashMap<String, Object>();
		}
	}

	@Test
	public void getUrlCarriesParamsAsSegmentsAndOneVersionQuery() {
		// Params are joined as path segments in the constructor, and a slash inside a param is
		// kept. The version query is added only when doInBackground runs.
		Probe plain = new Probe(null, "http://app.dealerapp.example/LMSMobile/none", "k", "m/1", "2");
		assertEquals("http://app.dealerapp.example/LMSMobile/none/k/m/1/2", plain.url);
		plain.doInBackground();
		assertEquals("http://app.dealerapp.example/LMSMobile/none/k/m/1/2?version=20010302", plain.url);
		// An existing query gets the version joined with "&", and a trailing "?" takes it
		// directly. The POST form's URL gets no version.
		Probe query = new Probe(null, "http://app.dealerapp.example/none?a=1");
		query.doInBackground();
		assertEquals("http://app.dealerapp.example/none?a=1&version=20010302", query.url);
		Probe open = new Probe(null, "http://app.dealerapp.example/none?");
		open.doInBackground();
		assertEquals("http://app.dealerapp.example/none?version=20010302", open.url);
		Probe post = new Probe("http://app.dealerapp.example/none", new HashMap<String, String>());
		post.doInBackground();
		assertEquals("http://app.dealerapp.example/none", post.url);
	}

	@Test
	public void resultGoesToNoNetworkThenExceptionThenData() {
		Recorder failing = new Recorder();
		Probe broken = new Probe(failing, "http://app.dealerapp.example/LMSMobile/none");
		// The GET to this host fails, and the value doInBackground returns makes onPostExecute
		// call onException.
		broken.onPostExecute(broken.doInBackground());
		assertEquals("exception", failing.event);

		Recorder malformed = new Recorder();
		// Text that is not JSON, handed to GetOrderTask, ends in onException rather than a thrown
		// error.
		new GetOrderTask(malformed, new String[0]).onPostExecute("<html>");
		assertEquals("a reply that does not parse still ends the request", "exception", malformed.event);

		Recorder fine = new Recorder();
		Probe ok = new Probe(fine, "http://app.dealerapp.example/LMSMobile/none");
		ok.onPostExecute("{}");
		assertEquals("data", fine.event);

		// Once offline, onPostExecute reports no network even for a reply that would parse.
		goOffline();
		Recorder offline = new Recorder();
		new Probe(offline, "http://x").onPostExecute("{}");
		assertEquals("no network", offline.event);
	}

	@Test
	public void refusedPostIsRetriedOnceAsTheSamePost() throws Exception {
		// Binding port 0 finds a free port and closing it frees it again, so the first POST to it
		// is refused.
		ServerSocket free = new ServerSocket(0);
		final int port = free.getLocalPort();
		free.close();
		final String[] seen = new String[1];
		final HttpServer server = HttpServer.create();
		server.createContext("/", exchange -> {
			// Records the method and body, then answers "{}" with a length of 2 bytes.
			seen[0] = exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("{}".getBytes("UTF-8"));
			exchange.close();
		});
		// The server comes up while the task waits to retry its refused first attempt.
		Thread late = new Thread(() -> {
			try {
				// The 500 ms delay makes the first attempt land before the server binds.
				Thread.sleep(500);
				server.bind(new InetSocketAddress("localhost", port), 0);
				server.start();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		late.start();
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("qaid", "q1");
		try {
			// doInBackground must return the server's reply. The recorded request shows the retry
			// was a POST with the same form body.
			assertEquals("{}", new Probe("http://localhost:" + port + "/das/none", form).doInBackground());
			assertEquals("POST qaid=q1", seen[0]);
		} finally {
			// join waits for the starter thread, so stop runs after the server has started.
			late.join();
			server.stop(0);
		}
	}

	@Test
	public void successAndFailureMaps() throws Exception {
		String[] p = {};
		// Success maps carry named fields. Result is read straight through, and ErrorInfo carries
		// the refusal text for an assignment. Del_ID echoes the id given to the constructor, and
		// the numeric count comes back as the string "4".
		Map<String, Object> ok = new AssignOrderTask(null, p).parseResponseToMap(wrap("{\"State\":\"true\",\"Result\":\"1\"}"));
		assertEquals("1", ok.get("Result"));
		assertEquals("该订单已被其他经销商抢走", new AssignOrderTask(null, p).parseResponseToMap(
				wrap("{\"State\":\"false\",\"TokenIsExpire\":\"0\",\"ErrorInfo\":\"该订单已被其他经销商抢走\"}")).get("ErrorInfo"));
		assertEquals("q4", new Del_FAQ_Task(null, p, "q4").parseResponseToMap(wrap("{\"State\":\"true\"}")).get("Del_ID"));
		// The close and send tasks return a one-entry map on success, and the count task returns
		// one entry on failure.
		assertEquals(1, new Close_FAQ_Task(null, p).parseResponseToMap(wrap("{\"State\":\"true\"}")).size());
		assertEquals(1, new SendFaq_PostTask(null, new HashMap<String, String>()).parseResponseToMap(wrap("{\"State\":\"true\"}")).size());
		assertEquals("4", new GetNoneDealFAQ_NumTask(null, p).parseResponseToMap(
				wrap("{\"State\":\"true\",\"NoDealOnlineQACount\":4}")).get("NoDealOnlineQACount"));
		assertEquals(1, new GetNoneDealFAQ_NumTask(null, p).parseResponseToMap(FAILED).size());

		// A GetFAQTask built with true reports Isgetmore true. Each parsed question is a question
		// row (item type 1) with the dealt flag taken from IsDealOnLineQA.
		Map<String, Object> page = new GetFAQTask(null, p, true).parseResponseToMap(
				wrap("{\"State\":\"true\",\"QAList\":[{\"OnlineQAID\":\"q1\",\"IsDealOnLineQA\":true}]}"));
		assertEquals(Boolean.TRUE, page.get("Isgetmore"));
		Question q = ((List<Question>) page.get("QAList")).get(0);
		assertTrue(q.getIsDealOnLineQA());
		assertEquals(1, q.getItemType());
		assertEquals("q2", ((Question) new GetFAQ_DetailsTask(null, p).parseResponseToMap(
				wrap("{\"State\":\"true\",\"OnlineQAID\":\"q2\"}")).get("DetailData")).getOnlineQAID());

		// Each listed task turns the shared failure reply into a map holding State, TokenIsExpire
		// and ErrorInfo as strings.
		for (BaseHttpTask task : new BaseHttpTask[] { new AssignOrderTask(null, p), new Del_FAQ_Task(null, p, "q"),
				new Close_FAQ_Task(null, p), new SendFaq_PostTask(null, new HashMap<String, String>()),
				new GetFAQTask(null, p, false), new GetFAQ_DetailsTask(null, p), new GetCarTypeTreeTask(null, p),
				new GetOrderTask(null, p) }) {
			Map<String, Object> failed = task.parseResponseToMap(FAILED);
			assertEquals(task.getClass().getSimpleName(), "false", failed.get("State"));
			assertEquals(task.getClass().getSimpleName(), "1", failed.get("TokenIsExpire"));
			assertEquals(task.getClass().getSimpleName(), "令牌已失效", failed.get("ErrorInfo"));
		}
	}

	@Test
	public void carTreeFlattensPerMasterBrandInServerOrder() throws Exception {
		// In this tree, master 9 has brand 91 with one serial and brand 92 with none, and master 1
		// has no brands.
		String tree = "{\"State\":\"true\",\"QACarMasterList\":["
				+ "{\"CarMasterBrandID\":\"9\",\"CarMasterBrandName\":\"M9\",\"CarMasterBrandImgUrl\":\"i9\",\"QACarBrandList\":["
				+ "{\"CarBrandID\":\"91\",\"CarBrandName\":\"B91\",\"QACarSerialList\":[{\"CarSerialID\":\"s1\",\"CarSerialName\":\"S1\",\"CarSerialImgUrl\":\"p1\"}]},"
				+ "{\"CarBrandID\":\"92\",\"CarBrandName\":\"B92\",\"QACarSerialList\":[]}]},"
				+ "{\"CarMasterBrandID\":\"1\",\"CarMasterBrandName\":\"M1\",\"CarMasterBrandImgUrl\":\"i1\",\"QACarBrandList\":[]}]}";
		Map<String, List<CarTypeSelectBean>> data = (Map<String, List<CarTypeSelectBean>>) new GetCarTypeTreeTask(null,
				new String[0]).parseResponseToMap(wrap(tree)).get("data");
		// Keys follow server order, 9 before 1, rather than numeric order.
		assertEquals(new ArrayList<String>(java.util.Arrays.asList("9", "1")), new ArrayList<String>(data.keySet()));
		List<CarTypeSelectBean> rows = data.get("9");
		// Each brand becomes a header row (view type 0) followed by its serials (type 1). Brand 92
		// adds only its header, which gives 3 rows. A serial row carries its master brand's logo
		// url.
		assertEquals(3, rows.size());
		assertEquals(0, rows.get(0).getViewType());
		assertEquals("B91", rows.get(0).getName());
		assertEquals(1, rows.get(1).getViewType());
		assertEquals("s1", rows.get(1).getCarID());
		assertEquals("i9", rows.get(1).get_CarT().m_CarLogoUrl);
		assertEquals("B92", rows.get(2).getName());
		// A master entry with no fields throws NullPointerException out of the parse instead of
		// producing a failure map.
		try {
			new GetCarTypeTreeTask(null, new String[0]).parseResponseToMap(wrap("{\"State\":\"true\",\"QACarMasterList\":[{}]}"));
			fail("a broken tree fails the whole parse");
		} catch (NullPointerException expected) {
		}
	}

	@Test
	public void orderListDropsAlreadyGrabbedOrders() throws Exception {
		// With o2 stored as grabbed, a page of o1, o2 and o3 parses to o1 then o3 in order, and
		// PageCount is passed through as a string.
		new LootOrderDAO(new LMSSQLiteOpenHelper(app(), LootOrder.class)).addLootOrder("o2", "2026-12-01 10:00:00");
		Map<String, Object> map = new GetOrderTask(null, new String[0]).parseResponseToMap(wrap("{\"State\":\"true\",\"PageCount\":\"3\","
				+ "\"Order\":[{\"OrderID\":\"o1\",\"OrderTitle\":\"t1\"},{\"OrderID\":\"o2\"},{\"OrderID\":\"o3\"}]}"));
		assertEquals("3", map.get("PageCount"));
		List<LootOrder> orders = (List<LootOrder>) map.get("Orders");
		assertEquals(2, orders.size());
		assertEquals("t1", orders.get(0).getOrderTitle());
		assertEquals("o3", orders.get(1).getOrderID());
	}
}
