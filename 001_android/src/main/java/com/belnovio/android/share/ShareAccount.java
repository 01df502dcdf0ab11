package com.belnovio.android.share;

/**
 * A bound share account.
 */
public class ShareAccount {
	public String accountId;
	public String nickName;
	public String avatarUrl;
	public String accessToken;
	public long expiresAt;
}
