package com.bravirio;

/**
 * Resource id constants for the launcher icon drawables and mipmaps, the
 * application theme and the string resources.
 */
public final class R {
    private R() {
    }

    /** Launcher icon drawable layers. */
    public static final class drawable {
        public static int ic_launcher_background = 0x7f070072;
        public static int ic_launcher_foreground = 0x7f070073;

        private drawable() {
        }
    }

    /** Holds the launcher icon resources. */
    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {
        }
    }

    /**
     * Names the application-wide theme (Theme.BraviRio).
     */
    public static final class style {
        public static int Theme_BraviRio = 0x7f0e010E;

        private style() {
        }
    }

    /** String resource ids. */
    public static final class string {
        public static int app_name = 0x7f0d001E;

        public static int armed_sub = 0x7f0d001F;

        public static int armed_title = 0x7f0d0020;

        public static int btn_host = 0x7f0d0028;

        public static int btn_join = 0x7f0d0029;

        public static int cam_needed = 0x7f0d003B;

        public static int err_camera = 0x7f0d0055;

        public static int err_full = 0x7f0d0057;

        public static int err_nopreview = 0x7f0d0059;

        public static int host_title = 0x7f0d0067;

        public static int host_sub = 0x7f0d0066;

        public static int join_title = 0x7f0d006B;

        public static int join_sub = 0x7f0d006A;

        public static int btn_create = 0x7f0d0024;

        public static int ph_name = 0x7f0d00B7;

        public static int err_name = 0x7f0d0058;

        public static int ph_code = 0x7f0d00B6;

        public static int btn_join_go = 0x7f0d002A;

        public static int waiting_player = 0x7f0d00E3;

        public static int room_label = 0x7f0d00CA;

        public static int lobby_scan = 0x7f0d006D;

        public static int lobby_ready = 0x7f0d006C;

        public static int btn_start = 0x7f0d0030;

        public static int btn_grant = 0x7f0d0027;

        public static int scan_point = 0x7f0d00CD;

        public static int scan_first = 0x7f0d00CB;

        public static int scan_next = 0x7f0d00CC;

        public static int st_waiting = 0x7f0d00D5;

        public static int st_connecting = 0x7f0d00D2;

        public static int st_online = 0x7f0d00D4;

        public static int st_offline = 0x7f0d00D3;

        public static int mode_sub = 0x7f0d00B0;

        public static int btn_end = 0x7f0d0025;

        public static int btn_correct = 0x7f0d0023;

        public static int btn_nope = 0x7f0d002D;

        public static int btn_reveal = 0x7f0d002F;

        public static int btn_nobody = 0x7f0d002C;

        public static int btn_again = 0x7f0d0021;

        public static int ended_title = 0x7f0d0054;

        public static int over_you_win = 0x7f0d00B5;

        public static int over_wins = 0x7f0d00B4;

        public static int over_nobody = 0x7f0d00B3;

        public static int ended_sub = 0x7f0d0053;

        public static int btn_back = 0x7f0d0022;

        public static int btn_retry = 0x7f0d002E;

        public static int play_youre_in = 0x7f0d00C1;

        public static int play_someone = 0x7f0d00BC;

        public static int play_you_first = 0x7f0d00C0;

        public static int play_wait_start = 0x7f0d00BF;

        public static int play_lets_hear = 0x7f0d00BB;

        public static int play_wait_song = 0x7f0d00BE;

        public static int play_got_in = 0x7f0d00BA;

        public static int play_wait_next = 0x7f0d00BD;

        public static int play_get_ready = 0x7f0d00B9;

        public static int pick_color = 0x7f0d00B8;

        public static int buzzed_say = 0x7f0d0033;

        public static int buzzed_kicker = 0x7f0d0032;

        public static int btn_tap = 0x7f0d0031;

        public static int sum_no_point = 0x7f0d00DB;

        public static int sum_you_scored = 0x7f0d00DD;

        public static int sum_point_for = 0x7f0d00DC;

        public static int btn_next = 0x7f0d002B;

        public static int btn_finish = 0x7f0d0026;

        public static int rev_did = 0x7f0d00C7;

        public static int rev_nobody = 0x7f0d00C9;

        public static int rev_kicker = 0x7f0d00C8;

        public static int st_conn = 0x7f0d00D1;

        public static int relay_connecting = 0x7f0d00C4;

        public static int relay_live = 0x7f0d00C6;

        public static int relay_failed = 0x7f0d00C5;

        public static int err_code = 0x7f0d0056;

        public static int err_songs = 0x7f0d005B;

        public static int err_playback = 0x7f0d005A;

        public static int err_unknown = 0x7f0d005C;

        public static int st_waiting_room = 0x7f0d00D6;

        private string() {
        }
    }
}
