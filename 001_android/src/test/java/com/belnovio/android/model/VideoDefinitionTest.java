package com.belnovio.android.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VideoDefinitionTest {

	@Test
	public void codesRoundTripAndUnknownCodesMeanSd() {
		for (VideoDefinition vd : VideoDefinition.values())
			assertEquals(vd, VideoDefinition.valueOfInt(VideoDefinition.intValue(vd)));
		assertEquals(VideoDefinition.VideoDefinition_SD, VideoDefinition.valueOfInt(99));
	}

	@Test
	public void mergeFoldsHighDefinitionsInBothForms() {
		assertEquals(VideoDefinition.VideoDefinition_BluRay, VideoDefinition.merge(VideoDefinition.VideoDefinition_1080P));
		assertEquals(VideoDefinition.VideoDefinition_HD2, VideoDefinition.merge(VideoDefinition.VideoDefinition_720P));
		assertEquals(VideoDefinition.VideoDefinition_HD, VideoDefinition.merge(VideoDefinition.VideoDefinition_HD));
		assertEquals(4, VideoDefinition.merge(6));
		assertEquals(3, VideoDefinition.merge(5));
	}
}
