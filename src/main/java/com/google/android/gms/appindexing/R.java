package com.google.android.gms.appindexing;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int common_google_play_services_enable_button = 2131624239;
        public static final int common_google_play_services_enable_text = 2131624240;
        public static final int common_google_play_services_enable_title = 2131624241;
        public static final int common_google_play_services_install_button = 2131624242;
        public static final int common_google_play_services_install_title = 2131624244;
        public static final int common_google_play_services_notification_ticker = 2131624246;
        public static final int common_google_play_services_unknown_issue = 2131624247;
        public static final int common_google_play_services_unsupported_text = 2131624248;
        public static final int common_google_play_services_update_button = 2131624249;
        public static final int common_google_play_services_update_text = 2131624250;
        public static final int common_google_play_services_update_title = 2131624251;
        public static final int common_google_play_services_updating_text = 2131624252;
        public static final int common_open_on_phone = 2131624254;
        public static final int common_signin_button_text = 2131624255;
        public static final int common_signin_button_text_long = 2131624256;

        private string() {
        }
    }

    public static final class styleable {
        public static final int[] LoadingImageView;
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] MapAttrs;
        public static final int MapAttrs_ambientEnabled = 0;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraMaxZoomPreference = 2;
        public static final int MapAttrs_cameraMinZoomPreference = 3;
        public static final int MapAttrs_cameraTargetLat = 4;
        public static final int MapAttrs_cameraTargetLng = 5;
        public static final int MapAttrs_cameraTilt = 6;
        public static final int MapAttrs_cameraZoom = 7;
        public static final int MapAttrs_latLngBoundsNorthEastLatitude = 8;
        public static final int MapAttrs_latLngBoundsNorthEastLongitude = 9;
        public static final int MapAttrs_latLngBoundsSouthWestLatitude = 10;
        public static final int MapAttrs_latLngBoundsSouthWestLongitude = 11;
        public static final int MapAttrs_liteMode = 12;
        public static final int MapAttrs_mapType = 13;
        public static final int MapAttrs_uiCompass = 14;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 16;
        public static final int MapAttrs_uiScrollGestures = 17;
        public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 18;
        public static final int MapAttrs_uiTiltGestures = 19;
        public static final int MapAttrs_uiZoomControls = 20;
        public static final int MapAttrs_uiZoomGestures = 21;
        public static final int MapAttrs_useViewLifecycle = 22;
        public static final int MapAttrs_zOrderOnTop = 23;

        static {
            int[] iArr = new int[3];
            iArr[0] = 2130903119;
            iArr[1] = 2130903200;
            iArr[2] = 2130903201;
            LoadingImageView = iArr;
            int[] iArr2 = new int[24];
            iArr2[0] = 2130903081;
            iArr2[1] = 2130903110;
            iArr2[2] = 2130903111;
            iArr2[3] = 2130903112;
            iArr2[4] = 2130903113;
            iArr2[5] = 2130903114;
            iArr2[6] = 2130903115;
            iArr2[7] = 2130903116;
            iArr2[8] = 2130903209;
            iArr2[9] = 2130903210;
            iArr2[10] = 2130903211;
            iArr2[11] = 2130903212;
            iArr2[12] = 2130903232;
            iArr2[13] = 2130903235;
            iArr2[14] = 2130903343;
            iArr2[15] = 2130903344;
            iArr2[16] = 2130903345;
            iArr2[17] = 2130903346;
            iArr2[18] = 2130903347;
            iArr2[19] = 2130903348;
            iArr2[20] = 2130903349;
            iArr2[21] = 2130903350;
            iArr2[22] = 2130903351;
            iArr2[23] = 2130903365;
            MapAttrs = iArr2;
        }

        private styleable() {
        }
    }

    public static final class integer {
        public static final int google_play_services_version = 2131296260;

        private integer() {
        }
    }

    public static final class id {
        public static final int adjust_height = 2131230807;
        public static final int adjust_width = 2131230808;
        public static final int hybrid = 2131231117;
        public static final int none = 2131231226;
        public static final int normal = 2131231227;
        public static final int satellite = 2131231370;
        public static final int terrain = 2131231498;
        public static final int wrap_content = 2131231576;

        private id() {
        }
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131165297;

        private drawable() {
        }
    }

    public static final class attr {
        public static final int ambientEnabled = 2130903081;
        public static final int cameraBearing = 2130903110;
        public static final int cameraTargetLat = 2130903113;
        public static final int cameraTargetLng = 2130903114;
        public static final int cameraTilt = 2130903115;
        public static final int cameraZoom = 2130903116;
        public static final int circleCrop = 2130903119;
        public static final int imageAspectRatio = 2130903200;
        public static final int imageAspectRatioAdjust = 2130903201;
        public static final int liteMode = 2130903232;
        public static final int mapType = 2130903235;
        public static final int uiCompass = 2130903343;
        public static final int uiMapToolbar = 2130903344;
        public static final int uiRotateGestures = 2130903345;
        public static final int uiScrollGestures = 2130903346;
        public static final int uiTiltGestures = 2130903348;
        public static final int uiZoomControls = 2130903349;
        public static final int uiZoomGestures = 2130903350;
        public static final int useViewLifecycle = 2130903351;
        public static final int zOrderOnTop = 2130903365;

        private attr() {
        }
    }
}
