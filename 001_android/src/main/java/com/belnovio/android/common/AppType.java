/*
 * Enumerates app variants; Unknown comes first, so its ordinal is 0.
 */
package com.belnovio.android.common;

public enum AppType { 
	Unknown, 
	BelnoVio, 
	MoliVideo, 
	MoliTV, 
	MoliPie,
	BelnoVioTV,
	MoliNetTest,
	MoliTVHD,
	MoliTVCIBN,
	MoliFreshVideo,
	MoliExercise
}
