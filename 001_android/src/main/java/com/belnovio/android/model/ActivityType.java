/*
 * Lists six activity kinds as plain constants with no fields or behaviour.
 */
package com.belnovio.android.model;

public enum ActivityType {
	MReliPlayerAct, FileListAct, FolderListAct, SettingAct, MediaInfoAct, VideoList
}
