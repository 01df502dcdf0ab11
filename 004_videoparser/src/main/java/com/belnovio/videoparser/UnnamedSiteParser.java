package com.belnovio.videoparser;

import android.net.Uri;

import com.belnovio.android.common.ErrorCode;
import com.belnovio.android.plugin.ParserException;

import java.util.HashMap;

/**
 * The parsers of DefaultVideoParser's list whose site nothing names: each takes no page, so the
 * list keeps its slots and order.
 */
abstract class UnnamedSiteParser extends AbstractVideoParser {

	@Override
	public boolean canParse(Uri videoUri) {
		return false;
	}

	@Override
	public HashMap parse(Uri videoUri) {
		throw new ParserException(ErrorCode.kUnsupportedParser, "no parser for " + videoUri);
	}
}

final class QqParser extends UnnamedSiteParser {}

final class SiteParser01 extends UnnamedSiteParser {}
final class SiteParser03 extends UnnamedSiteParser {}
final class SiteParser05 extends UnnamedSiteParser {}
final class SiteParser06 extends UnnamedSiteParser {}
final class SiteParser09 extends UnnamedSiteParser {}
final class SiteParser10 extends UnnamedSiteParser {}
final class SiteParser11 extends UnnamedSiteParser {}
final class SiteParser12 extends UnnamedSiteParser {}
final class SiteParser13 extends UnnamedSiteParser {}
final class SiteParser14 extends UnnamedSiteParser {}
final class SiteParser15 extends UnnamedSiteParser {}
final class SiteParser16 extends UnnamedSiteParser {}
final class SiteParser18 extends UnnamedSiteParser {}
final class SiteParser19 extends UnnamedSiteParser {}
final class SiteParser21 extends UnnamedSiteParser {}
final class SiteParser23 extends UnnamedSiteParser {}
final class SiteParser24 extends UnnamedSiteParser {}
final class SiteParser25 extends UnnamedSiteParser {}
final class SiteParser27 extends UnnamedSiteParser {}
final class SiteParser28 extends UnnamedSiteParser {}
final class SiteParser30 extends UnnamedSiteParser {}
final class SiteParser31 extends UnnamedSiteParser {}
final class SiteParser32 extends UnnamedSiteParser {}
final class SiteParser33 extends UnnamedSiteParser {}
final class SiteParser34 extends UnnamedSiteParser {}
final class SiteParser35 extends UnnamedSiteParser {}
final class SiteParser36 extends UnnamedSiteParser {}
final class SiteParser37 extends UnnamedSiteParser {}
final class SiteParser38 extends UnnamedSiteParser {}
final class SiteParser39 extends UnnamedSiteParser {}
