package com.dordatec.binto.localcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import com.dordatec.binto.BintoTestBase;
import com.dordatec.binto.objects.BintoMessage;
import com.dordatec.binto.objects.BintoPhoto;
import com.dordatec.binto.objects.BintoUser;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Date;

public class BintoCacheRepositoryTest extends BintoTestBase {

	private static BintoUser user(int id, int position, String name) throws Exception {
		return new BintoUser(new JSONObject().put("userId", id).put("position", position).put("displayName", name)
				.put("profileImageUrl", JSONObject.NULL).put("profileImageThumbnailUrl", JSONObject.NULL));
	}

	@Test
	public void usersAreKeptUpdatedAndSoftRemoved() throws Exception {
		BintoCacheRepository cache = new BintoCacheRepository(app);
		cache.saveUser(user(7, 2, "Bo"));
		cache.saveUser(user(3, 1, "Al"));
		cache.saveUser(user(7, 2, "Bob"));
		cache.updateUserLocation(7, 32.1, 34.8, new Date().getTime());

		Cursor users = cache.getUsersCursor();
		assertEquals(2, users.getCount());
		users.moveToFirst();
		assertEquals("Al", new BintoUser(users).getDisplayName());
		users.close();
		assertEquals("Bob", cache.getUser(7).getDisplayName());
		assertEquals(1, cache.getUsersWithLocation().size());
		assertEquals(Double.valueOf(34.8), cache.getUsersWithLocation().get(0).getLocationLong());
		assertEquals("Robert", cache.updateUserDisplayName(7, "Robert").getDisplayName());

		cache.removeUser(7);
		assertEquals(0, cache.getUsersWithLocation().size());
		assertEquals(0, cache.getUser(7).getIsInGroup());
		assertNull(cache.getUser(99));
	}

	@Test
	public void messagesAndPhotosGiveTheirOldestIds() throws Exception {
		BintoCacheRepository cache = new BintoCacheRepository(app);
		assertEquals(Integer.valueOf(0), cache.getOldestMessageId());

		cache.systemChatMessage(null, "Welcome");
		cache.saveMessage(new BintoMessage(new JSONObject("{id:41,userId:1,text:'hi%20there',dateTimeUtc:1700000100}")));
		cache.saveMessage(new BintoMessage(new JSONObject("{id:40,userId:2,text:'first',dateTimeUtc:1700000000}")));
		cache.saveMessage(new BintoMessage(new JSONObject("{id:41,userId:1,text:'edited',dateTimeUtc:1700000100}")));
		assertEquals(Integer.valueOf(40), cache.getOldestMessageId());

		Cursor messages = cache.getMessagesCursor();
		assertEquals(3, messages.getCount());
		messages.moveToPosition(1);
		assertEquals("edited", new BintoMessage(messages).getText());
		messages.moveToLast();
		assertEquals("Welcome", new BintoMessage(messages).getText());
		messages.close();

		cache.savePhoto(new BintoPhoto(new JSONObject("{id:9,userId:1,url:'http://h/9.jpg',thumbnailUrl:'http://h/9s.jpg',dateTimeUtc:1700000000}")));
		cache.savePhoto(new BintoPhoto(new JSONObject("{id:5,userId:1,url:'http://h/5.jpg',thumbnailUrl:'http://h/5s.jpg',dateTimeUtc:1600000000}")));
		assertEquals(Integer.valueOf(5), cache.getOldestPhotoId());
		assertEquals("9.jpg", cache.getPhoto(9).getFileName());

		cache.clearCache();
		assertEquals(0, cache.getPhotosCursor().getCount());
		assertNull(cache.getUser(7));
	}
}
