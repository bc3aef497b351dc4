package com.telsatia.lib.ws.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.sushiswipe.start.ProgramLauncher;
import com.telsatia.lib.ws.model.FriendListObject;
import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.request.WSRequest.IWSRequestCallback;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platformserver.PlatformServer;

/**
 * Calls through WSRequestFactory to the platform server stand-in and back through the models.
 */
@RunWith(RobolectricTestRunner.class)
public class WSRequestFactoryTest {

	private WSRequestFactory mFactory;
	private Boolean mSucceeded;

	@Before
	public void setUp() throws Exception {
		YGApplication app = (YGApplication)RuntimeEnvironment.getApplication();
		PlatformServer.start(app).reset();
		ProgramLauncher.setToken("27|fb|mika-5c1e");
		mFactory = app.getRequestFactory();
	}

	/**
	 * Submits the request and runs the main looper until its callback came.
	 */
	private WSRequest run(WSRequest request) throws InterruptedException {
		mSucceeded = null;
		request.setCallback(new IWSRequestCallback() {
			public void receivedResponse(WSRequest r) {
				mSucceeded = true;
			}
			public void receivedError(WSRequest r) {
				mSucceeded = false;
			}
		});
		request.submit();
		for (int i = 0; i < 500 && mSucceeded == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("no callback", mSucceeded != null);
		return request;
	}

	@Test
	public void approvedFriendRequestShowsInTheNextFriendList() throws Exception {
		run(mFactory.createRequestApproveFriends(null, "[1006]"));
		assertTrue(mSucceeded);

		WSRequest request = run(mFactory.createRequestGetFriends(null, "[\"friend\",\"outgoing_request\"]"));
		FriendListObject lists = new FriendListObject((JSONObject)request.getResult());
		LeaderboardScoreArray friends = lists.getFriendArray();
		int[] ids = new int[friends.length()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = friends.get(i).getYoinkId();
		}
		assertArrayEquals(new int[] { 1002, 1004, 1006 }, ids);
		assertEquals(1003, lists.getPendingOutArray().get(0).getYoinkId());
		assertNull(lists.getPendingInArray());
	}

	@Test
	public void submittedScoreIsRankedWhenReadBack() throws Exception {
		HashMap<Integer, Long> scores = new HashMap<Integer, Long>();
		scores.put(116, 20000L);
		LeaderboardScoreArray mine = new LeaderboardScoreArray((JSONArray)run(mFactory.createRequestSubmitScores(null, 27, scores, 1766000000)).getResult());
		assertEquals(20000, mine.get(0).getScore());
		assertEquals(3, mine.get(0).getGlobalRank());
		assertEquals(2, mine.get(0).getFriendRank());

		LeaderboardScoreArray friends = new LeaderboardScoreArray((JSONArray)run(mFactory.createRequestGetLeaderboardScores(null, 27, 116, "friends")).getResult());
		assertEquals(Arrays.asList(1002, 1001, 1004), Arrays.asList(friends.get(0).getYoinkId(), friends.get(1).getYoinkId(), friends.get(2).getYoinkId()));
		assertEquals(2, friends.get(1).getFriendRank());
		assertEquals(1766000000, friends.get(1).getTimeEarned());
	}

	@Test
	public void imagePathIsFetchedFromTheServer() throws Exception {
		WSRequest request = mFactory.createRequestGetImage(null, "/images/players/1001a.png");
		assertEquals("/images/players/1001a.png", request.getURI().toString());
		byte[] png = (byte[])run(request).getResult();
		assertTrue(mSucceeded);
		assertArrayEquals(new byte[] { (byte)0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
	}

	@Test
	public void refusedScoreGivesServerErrorWithItsCode() throws Exception {
		HashMap<Integer, Long> scores = new HashMap<Integer, Long>();
		scores.put(117, 500L);
		WSRequest request = run(mFactory.createRequestSubmitScores(null, 27, scores, 1766000000));
		assertEquals(false, mSucceeded);
		assertEquals(600, request.getResultStatusCode());
		assertEquals(42, new JSONObject((String)request.getResult()).getJSONObject("error").getInt("code"));
	}
}
