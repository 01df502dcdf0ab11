package com.belnovio.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.belnovio.android.model.PlayItem.PlayItemType;
import com.belnovio.android.model.PlayList.PlayListStyle;

import java.util.Arrays;

import org.junit.Test;

public class PlayListTest {
	private static PlayList list(String start) {
		return new PlayList(Arrays.asList(new PlayItem("/v/a.mp4", PlayItemType.Local), new PlayItem("/v/b.mp4", PlayItemType.Local),
				new PlayItem("/v/c.mp4", PlayItemType.Local)), start);
	}

	private static String next(String start, PlayListStyle style) {
		PlayItem item = list(start).getNext(style);
		return item == null ? null : item.videoPath;
	}

	@Test
	public void nextItemUnderEachStyle() {
		assertNull(next("/v/a.mp4", PlayListStyle.Single));
		assertEquals("/v/b.mp4", next("/v/a.mp4", PlayListStyle.Sequence));
		assertNull(next("/v/c.mp4", PlayListStyle.Sequence));
		assertEquals("/v/a.mp4", next("/v/c.mp4", PlayListStyle.Circle));
		assertEquals("/v/c.mp4", next("/v/c.mp4", PlayListStyle.Repeat));
		for (int i = 0; i < 10; i++)
			assertNotEquals("/v/c.mp4", next("/v/c.mp4", PlayListStyle.Random));
	}

	@Test
	public void playStartsAtTheGivenPathAndStepsFromTheCurrentItem() {
		PlayList list = list("/V/B.MP4");
		assertEquals("/v/b.mp4", list.getStartItem().videoPath);
		assertEquals("/v/c.mp4", list.getNext().videoPath);
		assertNull(list.getNext());
		assertEquals(2, list.getCurrentPos());
		assertEquals("/v/a.mp4", list.getNext(PlayListStyle.Circle).videoPath);
		assertNull(list.getPreview());
		assertEquals(PlayListStyle.Circle, PlayList.getStyle(2));
	}
}
