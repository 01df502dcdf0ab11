/*
 * Enumerates resolution levels and maps them to and from integer codes 0 to 7 in declaration
 * order. The merge methods fold 1080P into BluRay and 720P into HD2, in either the enum form or
 * the code form.
 */
package com.belnovio.android.model;

public enum VideoDefinition {
    VideoDefinition_None,
    VideoDefinition_SD,
    VideoDefinition_HD,
    VideoDefinition_HD2,
    VideoDefinition_BluRay,
    VideoDefinition_720P,
    VideoDefinition_1080P,
    VideoDefinition_4K;
    
    /**
     * Unknown codes fall to SD, not None. For example, 9 or -1 gives SD, while 0 gives None. For
     * codes 0 to 7, intValue(valueOfInt(n)) returns n.
     */
    public static VideoDefinition valueOfInt(int value)
    {
        VideoDefinition videoDefinition;
        switch(value)
        {
        case 0:
            videoDefinition = VideoDefinition_None;
            break;
        case 1:
            videoDefinition = VideoDefinition_SD;
            break;
        case 2:
            videoDefinition = VideoDefinition_HD;
            break;
        case 3:
        	videoDefinition = VideoDefinition_HD2;;
        	break;
        case 4:
        	videoDefinition = VideoDefinition_BluRay;;
        	break;
        case 5:
        	videoDefinition = VideoDefinition_720P;;
        	break;
        case 6:
        	videoDefinition = VideoDefinition_1080P;;
        	break;
        case 7:
            videoDefinition = VideoDefinition_4K;;
            break;
        default:
        	videoDefinition = VideoDefinition.VideoDefinition_SD;
            break;
        }
        return videoDefinition;
    }
    
    /**
     * None keeps the initial 0. vd must not be null, because switching on a null enum throws
     * NullPointerException.
     */
    public static int intValue(VideoDefinition vd){
        int result = 0;

        switch(vd){
            case VideoDefinition_SD:
                result = 1;
                break;
            case VideoDefinition_HD:
                result = 2;
                break;
            case VideoDefinition_HD2:
                result = 3;
                break;
            case VideoDefinition_BluRay:
                result = 4;
                break;
            case VideoDefinition_720P:
                result = 5;
                break;
            case VideoDefinition_1080P:
                result = 6;
                break;
            case VideoDefinition_4K:
                result = 7;
                break;
        }
        return result;
    }

    /**
     * For example, 1080P returns BluRay and 720P returns HD2. Every other level is returned
     * unchanged.
     */
    public static VideoDefinition merge(VideoDefinition vd) {
        if (vd == VideoDefinition_1080P) return VideoDefinition_BluRay;
        else if (vd == VideoDefinition_720P) return VideoDefinition_HD2;
        return vd;
    }

    /**
     * Works on codes: 6 becomes 4 and 5 becomes 3. Any other value, even one outside 0 to 7, is
     * returned unchanged.
     */
    public static int merge(int vd) {
        if (vd == intValue(VideoDefinition_1080P)) return intValue(VideoDefinition_BluRay);
        else if (vd == intValue(VideoDefinition_720P)) return intValue(VideoDefinition_HD2);
        return vd;
    }
}
