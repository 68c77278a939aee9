package com.draravel.fm.pro;

public final class R {

    public static final class attr {
        public static final int textColor = 0x7f010000;
        public static final int textColor2 = 0x7f010001;
        public static final int textColorSelection = 0x7f010002;
        public static final int dialogTitle = 0x7f010003;
        public static final int dialogTitleTextColor = 0x7f010004;
        public static final int dialogBackground = 0x7f010005;
        public static final int dialogDivider = 0x7f010006;
        public static final int dialogDividerHeight = 0x7f010007;
        public static final int progressBar = 0x7f010008;
        public static final int titleBarBackground = 0x7f010009;
        public static final int appButtonBarStyle = 0x7f01000a;
    }

    public static final class color {
        public static final int blue = 0x7f090000;
        public static final int yellow = 0x7f090001;
        public static final int holoDivider = 0x7f090002;
        public static final int dialogDivider = 0x7f090003;
        public static final int dialogTitle = 0x7f090004;
        public static final int black = 0x7f090005;
        public static final int white = 0x7f090006;
    }

    public static final class drawable {
        public static final int activity_title_bar = 0x7f020000;
        public static final int background_bottom_medium = 0x7f020001;
        public static final int btn_check_off = 0x7f020002;
        public static final int btn_check_on = 0x7f020003;
        public static final int close = 0x7f020004;
        public static final int d_back = 0x7f020005;
        public static final int d_copy = 0x7f020006;
        public static final int d_create = 0x7f020007;
        public static final int d_cut = 0x7f020008;
        public static final int d_delete = 0x7f020009;
        public static final int d_deselect = 0x7f02000a;
        public static final int d_next = 0x7f02000b;
        public static final int d_paste = 0x7f02000c;
        public static final int d_select = 0x7f02000d;
        public static final int d_share = 0x7f02000e;
        public static final int d_shortcut = 0x7f02000f;
        public static final int d_up = 0x7f020010;
        public static final int d_zip = 0x7f020011;
        public static final int frame_selected = 0x7f020012;
        public static final int frame_unselected = 0x7f020013;
        public static final int grid_selector_background = 0x7f020014;
        public static final int grid_selector_background_focus = 0x7f020015;
        public static final int grid_selector_background_pressed = 0x7f020016;
        public static final int ic_dialog_menu_generic = 0x7f020017;
        public static final int ico_3gp = 0x7f020018;
        public static final int ico_aac = 0x7f020019;
        public static final int ico_ai = 0x7f02001a;
        public static final int ico_ape = 0x7f02001b;
        public static final int ico_apk = 0x7f02001c;
        public static final int ico_asp = 0x7f02001d;
        public static final int ico_aspx = 0x7f02001e;
        public static final int ico_avi = 0x7f02001f;
        public static final int ico_bak = 0x7f020020;
        public static final int ico_bat = 0x7f020021;
        public static final int ico_bin = 0x7f020022;
        public static final int ico_bmp = 0x7f020023;
        public static final int ico_cab = 0x7f020024;
        public static final int ico_cmd = 0x7f020025;
        public static final int ico_css = 0x7f020026;
        public static final int ico_csv = 0x7f020027;
        public static final int ico_cue = 0x7f020028;
        public static final int ico_cur = 0x7f020029;
        public static final int ico_dat = 0x7f02002a;
        public static final int ico_dic = 0x7f02002b;
        public static final int ico_divx = 0x7f02002c;
        public static final int ico_dll = 0x7f02002d;
        public static final int ico_doc = 0x7f02002e;
        public static final int ico_docx = 0x7f02002f;
        public static final int ico_dvd = 0x7f020030;
        public static final int ico_dwg = 0x7f020031;
        public static final int ico_eps = 0x7f020032;
        public static final int ico_exe = 0x7f020033;
        public static final int ico_fla = 0x7f020034;
        public static final int ico_flac = 0x7f020035;
        public static final int ico_flv = 0x7f020036;
        public static final int ico_gif = 0x7f020037;
        public static final int ico_html = 0x7f020038;
        public static final int ico_ico = 0x7f020039;
        public static final int ico_idx = 0x7f02003a;
        public static final int ico_ifo = 0x7f02003b;
        public static final int ico_ini = 0x7f02003c;
        public static final int ico_iso = 0x7f02003d;
        public static final int ico_java = 0x7f02003e;
        public static final int ico_jpeg = 0x7f02003f;
        public static final int ico_jpg = 0x7f020040;
        public static final int ico_js = 0x7f020041;
        public static final int ico_jsp = 0x7f020042;
        public static final int ico_key = 0x7f020043;
        public static final int ico_log = 0x7f020044;
        public static final int ico_m4a = 0x7f020045;
        public static final int ico_mid = 0x7f020046;
        public static final int ico_midi = 0x7f020047;
        public static final int ico_mkv = 0x7f020048;
        public static final int ico_mmf = 0x7f020049;
        public static final int ico_mov = 0x7f02004a;
        public static final int ico_mp3 = 0x7f02004b;
        public static final int ico_mp4 = 0x7f02004c;
        public static final int ico_mpeg = 0x7f02004d;
        public static final int ico_mpg = 0x7f02004e;
        public static final int ico_mpg2 = 0x7f02004f;
        public static final int ico_numbers = 0x7f020050;
        public static final int ico_ogg = 0x7f020051;
        public static final int ico_pages = 0x7f020052;
        public static final int ico_pdf = 0x7f020053;
        public static final int ico_php = 0x7f020054;
        public static final int ico_png = 0x7f020055;
        public static final int ico_pps = 0x7f020056;
        public static final int ico_ppt = 0x7f020057;
        public static final int ico_pptx = 0x7f020058;
        public static final int ico_psd = 0x7f020059;
        public static final int ico_rar = 0x7f02005a;
        public static final int ico_raw = 0x7f02005b;
        public static final int ico_rm = 0x7f02005c;
        public static final int ico_rmvb = 0x7f02005d;
        public static final int ico_rss = 0x7f02005e;
        public static final int ico_rtf = 0x7f02005f;
        public static final int ico_swf = 0x7f020060;
        public static final int ico_sys = 0x7f020061;
        public static final int ico_tiff = 0x7f020062;
        public static final int ico_tmp = 0x7f020063;
        public static final int ico_ttf = 0x7f020064;
        public static final int ico_txt = 0x7f020065;
        public static final int ico_url = 0x7f020066;
        public static final int ico_vob = 0x7f020067;
        public static final int ico_wav = 0x7f020068;
        public static final int ico_wma = 0x7f020069;
        public static final int ico_wmv = 0x7f02006a;
        public static final int ico_xls = 0x7f02006b;
        public static final int ico_xlsx = 0x7f02006c;
        public static final int ico_xml = 0x7f02006d;
        public static final int ico_xmp = 0x7f02006e;
        public static final int ico_zip = 0x7f02006f;
        public static final int icon = 0x7f020070;
        public static final int l_audio = 0x7f020071;
        public static final int l_back = 0x7f020072;
        public static final int l_bookmark = 0x7f020073;
        public static final int l_box = 0x7f020074;
        public static final int l_cancel = 0x7f020075;
        public static final int l_connection = 0x7f020076;
        public static final int l_copy = 0x7f020077;
        public static final int l_create = 0x7f020078;
        public static final int l_cut = 0x7f020079;
        public static final int l_dav = 0x7f02007a;
        public static final int l_delete = 0x7f02007b;
        public static final int l_deselect = 0x7f02007c;
        public static final int l_detail = 0x7f02007d;
        public static final int l_dropbox = 0x7f02007e;
        public static final int l_edit = 0x7f02007f;
        public static final int l_exit = 0x7f020080;
        public static final int l_folder = 0x7f020081;
        public static final int l_fshare = 0x7f020082;
        public static final int l_ftp = 0x7f020083;
        public static final int l_gdrive = 0x7f020084;
        public static final int l_home = 0x7f020085;
        public static final int l_image = 0x7f020086;
        public static final int l_lan = 0x7f020087;
        public static final int l_move = 0x7f020088;
        public static final int l_multi = 0x7f020089;
        public static final int l_network = 0x7f02008a;
        public static final int l_next = 0x7f02008b;
        public static final int l_open = 0x7f02008c;
        public static final int l_paste = 0x7f02008d;
        public static final int l_permissions = 0x7f02008e;
        public static final int l_refresh = 0x7f02008f;
        public static final int l_rename = 0x7f020090;
        public static final int l_save = 0x7f020091;
        public static final int l_scan = 0x7f020092;
        public static final int l_sdcard = 0x7f020093;
        public static final int l_search = 0x7f020094;
        public static final int l_select = 0x7f020095;
        public static final int l_settings = 0x7f020096;
        public static final int l_share = 0x7f020097;
        public static final int l_shortcut = 0x7f020098;
        public static final int l_skydrive = 0x7f020099;
        public static final int l_sort = 0x7f02009a;
        public static final int l_sugarsync = 0x7f02009b;
        public static final int l_text = 0x7f02009c;
        public static final int l_ubuntuone = 0x7f02009d;
        public static final int l_unzip = 0x7f02009e;
        public static final int l_up = 0x7f02009f;
        public static final int l_video = 0x7f0200a0;
        public static final int l_view = 0x7f0200a1;
        public static final int l_yandex = 0x7f0200a2;
        public static final int l_zip = 0x7f0200a3;
        public static final int n_tabs = 0x7f0200a4;
        public static final int tab = 0x7f0200a5;
        public static final int tab_background = 0x7f0200a6;
        public static final int tab_press = 0x7f0200a7;
        public static final int x_folder = 0x7f0200a8;
        public static final int x_image = 0x7f0200a9;
        public static final int x_unknown = 0x7f0200aa;
    }

    public static final class id {
        public static final int versionText = 0x7f0b0000;
        public static final int username = 0x7f0b0001;
        public static final int password = 0x7f0b0002;
        public static final int label = 0x7f0b0003;
        public static final int icon = 0x7f0b0004;
        public static final int name = 0x7f0b0005;
        public static final int text = 0x7f0b0006;
        public static final int loginWebView = 0x7f0b0007;
        public static final int address = 0x7f0b0008;
        public static final int domain = 0x7f0b0009;
        public static final int anonymous = 0x7f0b000a;
        public static final int mode = 0x7f0b000c;
        public static final int test = 0x7f0b000b;
        public static final int http = 0x7f0b000d;
        public static final int https = 0x7f0b000e;
        public static final int title_template = 0x7f0b0011;
        public static final int topPanel = 0x7f0b0010;
        public static final int parentPanel = 0x7f0b000f;
        public static final int content = 0x7f0b0012;
        public static final int buttonPanel = 0x7f0b0013;
        public static final int button1 = 0x7f0b0014;
        public static final int button3 = 0x7f0b0015;
        public static final int button2 = 0x7f0b0016;
        public static final int encoding = 0x7f0b0017;
        public static final int extractThis = 0x7f0b001a;
        public static final int extractNew = 0x7f0b001b;
        public static final int fileProgress = 0x7f0b001c;
        public static final int filePercentage = 0x7f0b001d;
        public static final int size = 0x7f0b0018;
        public static final int type = 0x7f0b0019;
        public static final int modified = 0x7f0b0020;
        public static final int path = 0x7f0b001e;
        public static final int permissions = 0x7f0b001f;
        public static final int progress = 0x7f0b0021;
        public static final int md5 = 0x7f0b0022;
        public static final int sizeProgress = 0x7f0b0023;
        public static final int numProgress = 0x7f0b0024;
        public static final int fileNum = 0x7f0b0025;
        public static final int port = 0x7f0b0026;
        public static final int passive = 0x7f0b0027;
        public static final int active = 0x7f0b0028;
        public static final int encryption = 0x7f0b0029;
        public static final int implicit = 0x7f0b002a;
        public static final int explicit = 0x7f0b002b;
        public static final int main = 0x7f0b002c;
        public static final int title = 0x7f0b002d;
        public static final int close = 0x7f0b002e;
        public static final int webView = 0x7f0b002f;
        public static final int switcher = 0x7f0b0030;
        public static final int gallery = 0x7f0b0031;
        public static final int toolbar = 0x7f0b0032;
        public static final int entryList = 0x7f0b0033;
        public static final int empty = 0x7f0b0034;
        public static final int tabs = 0x7f0b0035;
        public static final int entryGrid = 0x7f0b0036;
        public static final int ok = 0x7f0b0037;
        public static final int cancel = 0x7f0b0038;
        public static final int desc = 0x7f0b0039;
        public static final int check = 0x7f0b003a;
        public static final int owner_read = 0x7f0b003b;
        public static final int owner_write = 0x7f0b003c;
        public static final int owner_execute = 0x7f0b003d;
        public static final int group_read = 0x7f0b003e;
        public static final int group_write = 0x7f0b003f;
        public static final int group_execute = 0x7f0b0040;
        public static final int others_read = 0x7f0b0041;
        public static final int others_write = 0x7f0b0042;
        public static final int others_execute = 0x7f0b0043;
        public static final int totalProgress = 0x7f0b0044;
        public static final int status = 0x7f0b0045;
        public static final int percentage = 0x7f0b0046;
        public static final int device_total = 0x7f0b0047;
        public static final int sd_total = 0x7f0b0048;
        public static final int device_avail = 0x7f0b0049;
        public static final int sd_avail = 0x7f0b004a;
        public static final int searchScope = 0x7f0b004b;
        public static final int currentFolder = 0x7f0b004c;
        public static final int file_type = 0x7f0b004e;
        public static final int keyword = 0x7f0b004f;
        public static final int sdcard = 0x7f0b004d;
        public static final int container = 0x7f0b0050;
        public static final int dir = 0x7f0b0051;
        public static final int restore = 0x7f0b0052;
        public static final int start = 0x7f0b0053;
        public static final int startBtn = 0x7f0b0054;
        public static final int stop = 0x7f0b0055;
        public static final int stopBtn = 0x7f0b0056;
        public static final int star = 0x7f0b0057;
        public static final int scroll = 0x7f0b0058;
        public static final int textEditor = 0x7f0b0059;
        public static final int enabled = 0x7f0b005a;
        public static final int drag = 0x7f0b005b;
    }

    public static final class xml {
        public static final int act_type = 0x7f040000;
        public static final int searchable = 0x7f040001;
    }

    public static final class layout {
        public static final int about = 0x7f030000;
        public static final int auth = 0x7f030001;
        public static final int auth_label = 0x7f030002;
        public static final int bookmark_create = 0x7f030003;
        public static final int box_authentication = 0x7f030004;
        public static final int button = 0x7f030005;
        public static final int connection = 0x7f030006;
        public static final int dav = 0x7f030007;
        public static final int dialog = 0x7f030008;
        public static final int encoding = 0x7f030009;
        public static final int entry = 0x7f03000a;
        public static final int extract = 0x7f03000b;
        public static final int fetch = 0x7f03000c;
        public static final int file = 0x7f03000d;
        public static final int file_details = 0x7f03000e;
        public static final int folder_details = 0x7f03000f;
        public static final int ftp = 0x7f030010;
        public static final int grid = 0x7f030011;
        public static final int help = 0x7f030012;
        public static final int image_gallery = 0x7f030013;
        public static final int lan = 0x7f030014;
        public static final int list_item = 0x7f030015;
        public static final int list_view = 0x7f030016;
        public static final int main = 0x7f030017;
        public static final int menu_item = 0x7f030018;
        public static final int menu_item_thin = 0x7f030019;
        public static final int msg_dialog = 0x7f03001a;
        public static final int multi_details = 0x7f03001b;
        public static final int net_item = 0x7f03001c;
        public static final int new_name = 0x7f03001d;
        public static final int override = 0x7f03001e;
        public static final int permissions = 0x7f03001f;
        public static final int progress = 0x7f030020;
        public static final int progress_notification = 0x7f030021;
        public static final int sd_analysis = 0x7f030022;
        public static final int sd_analysis_entry = 0x7f030023;
        public static final int search = 0x7f030024;
        public static final int share = 0x7f030025;
        public static final int shortcut_button = 0x7f030026;
        public static final int shortcut_create = 0x7f030027;
        public static final int shortcut_item = 0x7f030028;
        public static final int shortcut_main = 0x7f030029;
        public static final int sub_entry = 0x7f03002a;
        public static final int tab_item = 0x7f03002b;
        public static final int text_editor = 0x7f03002c;
        public static final int text_list = 0x7f03002d;
        public static final int toolbar_entry = 0x7f03002e;
    }

    public static final class raw {
        public static final int livecacerts = 0x7f050000;
    }

    public static final class styleable {
        /**
         * <p/>
         * <p/>
         * <p/>
         * <p/>
         * <p/>
         * Attributes that can be used with a AppTheme.
         * <p/>
         * <p/>
         * <p/>
         * <p/>
         * <p/>
         * <p>Includes the following attributes:</p>
         * <p/>
         * <p/>
         * <p/>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr>
         * <th>Attribute</th>
         * <th>Description</th>
         * </tr>
         * <tr>
         * <td><code>{@link #AppTheme_appButtonBarStyle com.draravel.fm.pro:appButtonBarStyle}</code></td>
         * <td></td>
         * </tr>
         * <tr>
         * <td><code>{@link #AppTheme_dialogBackground com.draravel.fm.pro:dialogBackground}</code></td>
         * <td></td>
         * </tr>
         * <tr>
         * <td><code>{@link #AppTheme_dialogDivider com.draravel.fm.pro:dialogDivider}</code></td>
         * <td></td>
         * </tr>
         * <tr>
         * <td><code>{@link #AppTheme_dialogDividerHeight com.draravel.fm.pro:dialogDividerHeight}</code></td>
         * <td></td>
         * </tr>
         * <tr>
         * <td><code>{@link #AppTheme_dialogTitle com.draravel.fm.pro:dialogTitle}</code></td>
         * <td></td>
         * </tr>
         * <tr>
         * <td><code>{@link #AppTheme_dialogTitleTextColor com.draravel.fm.pro:dialogTitleTextColor}</code></td>
         * <td></td>
         * </tr>
         * <tr>
         * <td><code>{@link #AppTheme_progressBar com.draravel.fm.pro:progressBar}</code></td>
         * <td></td>
         * </tr>
         * <tr>
         * <td><code>{@link #AppTheme_textColor com.draravel.fm.pro:textColor}</code></td>
         * <td></td>
         * </tr>
         * <tr>
         * <td><code>{@link #AppTheme_textColor2 com.draravel.fm.pro:textColor2}</code></td>
         * <td></td>
         * </tr>
         * <tr>
         * <td><code>{@link #AppTheme_textColorSelection com.draravel.fm.pro:textColorSelection}</code></td>
         * <td></td>
         * </tr>
         * <tr>
         * <td><code>{@link #AppTheme_titleBarBackground com.draravel.fm.pro:titleBarBackground}</code></td>
         * <td></td>
         * </tr>
         * </table>
         *
         * @see #AppTheme_appButtonBarStyle
         * @see #AppTheme_dialogBackground
         * @see #AppTheme_dialogDivider
         * @see #AppTheme_dialogDividerHeight
         * @see #AppTheme_dialogTitle
         * @see #AppTheme_dialogTitleTextColor
         * @see #AppTheme_progressBar
         * @see #AppTheme_textColor
         * @see #AppTheme_textColor2
         * @see #AppTheme_textColorSelection
         * @see #AppTheme_titleBarBackground
         */
        public static final int[] AppTheme = {0x7f010000, 0x7f010001,
                0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005,
                0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a,};
        /**
         * <p/>
         * <p/>
         *
         * <p/>
         *
         * @attr com.draravel.fm.pro:appButtonBarStyle
         */
        public static final int AppTheme_appButtonBarStyle = 10;
        /**
         * <p/>
         * <p/>
         *
         * <p/>
         *
         * @attr com.draravel.fm.pro:dialogBackground
         */
        public static final int AppTheme_dialogBackground = 5;
        /**
         * <p/>
         * <p/>
         *
         * <p/>
         *
         * @attr com.draravel.fm.pro:dialogDivider
         */
        public static final int AppTheme_dialogDivider = 6;
        /**
         * <p/>
         * <p/>
         *
         * <p/>
         *
         * @attr com.draravel.fm.pro:dialogDividerHeight
         */
        public static final int AppTheme_dialogDividerHeight = 7;
        /**
         * <p/>
         * <p/>
         *
         * <p/>
         *
         * @attr com.draravel.fm.pro:dialogTitle
         */
        public static final int AppTheme_dialogTitle = 3;
        /**
         * <p/>
         * <p/>
         *
         * <p/>
         *
         * @attr com.draravel.fm.pro:dialogTitleTextColor
         */
        public static final int AppTheme_dialogTitleTextColor = 4;
        /**
         * <p/>
         * <p/>
         *
         * <p/>
         *
         * @attr com.draravel.fm.pro:progressBar
         */
        public static final int AppTheme_progressBar = 8;
        /**
         * <p/>
         * <p/>
         *
         * <p/>
         *
         * @attr com.draravel.fm.pro:textColor
         */
        public static final int AppTheme_textColor = 0;
        /**
         * <p/>
         * <p/>
         *
         * <p/>
         *
         * @attr com.draravel.fm.pro:textColor2
         */
        public static final int AppTheme_textColor2 = 1;
        /**
         * <p/>
         * <p/>
         *
         * <p/>
         *
         * @attr com.draravel.fm.pro:textColorSelection
         */
        public static final int AppTheme_textColorSelection = 2;
        /**
         * <p/>
         * <p/>
         *
         * <p/>
         *
         * @attr com.draravel.fm.pro:titleBarBackground
         */
        public static final int AppTheme_titleBarBackground = 9;
    }

    public static final class string {
        public static final int ga_trackingId = 0x7f060000;
        public static final int com_crashlytics_android_build_id = 0x7f060001;
        public static final int app_name = 0x7f060002;
        public static final int app_name_hd = 0x7f060003;
        public static final int noFile = 0x7f060004;
        public static final int details = 0x7f060005;
        public static final int open = 0x7f060006;
        public static final int edit = 0x7f060007;
        public static final int bookmark = 0x7f060008;
        public static final int share = 0x7f060009;
        public static final int shareUsing = 0x7f06000a;
        public static final int name = 0x7f06000b;
        public static final int size = 0x7f06000c;
        public static final int permissions = 0x7f06000d;
        public static final int permission = 0x7f06000e;
        public static final int modified = 0x7f06000f;
        public static final int fileNum = 0x7f060010;
        public static final int fileDetails = 0x7f060011;
        public static final int folderDetails = 0x7f060012;
        public static final int ok = 0x7f060013;
        public static final int multiSelection = 0x7f060014;
        public static final int deleteConfirm = 0x7f060015;
        public static final int deleteConfirmDesc = 0x7f060016;
        public static final int cancel = 0x7f060017;
        public static final int deleteError = 0x7f060018;
        public static final int deleteErrorDesc = 0x7f060019;
        public static final int pasteProgress = 0x7f06001a;
        public static final int status = 0x7f06001b;
        public static final int copy = 0x7f06001c;
        public static final int paste = 0x7f06001d;
        public static final int cut = 0x7f06001e;
        public static final int delete = 0x7f06001f;
        public static final int home = 0x7f060020;
        public static final int up = 0x7f060021;
        public static final int next = 0x7f060022;
        public static final int back = 0x7f060023;
        public static final int multi = 0x7f060024;
        public static final int zip = 0x7f060025;
        public static final int rename = 0x7f060026;
        public static final int nameDuplicate = 0x7f060027;
        public static final int newName = 0x7f060028;
        public static final int pasteFile = 0x7f060029;
        public static final int renameFile = 0x7f06002a;
        public static final int renameFileDesc = 0x7f06002b;
        public static final int overrideFile = 0x7f06002c;
        public static final int duplicateFile = 0x7f06002d;
        public static final int override = 0x7f06002e;
        public static final int skip = 0x7f06002f;
        public static final int skipAll = 0x7f060030;
        public static final int zipFiles = 0x7f060031;
        public static final int zipFileDesc = 0x7f060032;
        public static final int extractFiles = 0x7f060033;
        public static final int extractThis = 0x7f060034;
        public static final int extractNew = 0x7f060035;
        public static final int extract = 0x7f060036;
        public static final int newDir = 0x7f060037;
        public static final int newDirDesc = 0x7f060038;
        public static final int bookmarks = 0x7f060039;
        public static final int invalideFolderDesc = 0x7f06003a;
        public static final int invalideFolder = 0x7f06003b;
        public static final int deleteBookmarkDesc = 0x7f06003c;
        public static final int deleteBookmark = 0x7f06003d;
        public static final int create = 0x7f06003e;
        public static final int refresh = 0x7f06003f;
        public static final int sort = 0x7f060040;
        public static final int exit = 0x7f060041;
        public static final int grid = 0x7f060042;
        public static final int list = 0x7f060043;
        public static final int about = 0x7f060044;
        public static final int search = 0x7f060045;
        public static final int compress = 0x7f060046;
        public static final int bookmarkAdded = 0x7f060047;
        public static final int search_hint = 0x7f060048;
        public static final int searchResultDesc = 0x7f060049;
        public static final int searching = 0x7f06004a;
        public static final int noBookmark = 0x7f06004b;
        public static final int noResult = 0x7f06004c;
        public static final int locateFile = 0x7f06004d;
        public static final int sort_name = 0x7f06004e;
        public static final int sort_type = 0x7f06004f;
        public static final int sortBy = 0x7f060050;
        public static final int sort_date = 0x7f060051;
        public static final int sort_size = 0x7f060052;
        public static final int ascending = 0x7f060053;
        public static final int descending = 0x7f060054;
        public static final int rate = 0x7f060055;
        public static final int more = 0x7f060056;
        public static final int filetype_not_found = 0x7f060057;
        public static final int activity_not_found = 0x7f060058;
        public static final int showHidden = 0x7f060059;
        public static final int showHiddenDesc = 0x7f06005a;
        public static final int settings = 0x7f06005b;
        public static final int exitDesc = 0x7f06005c;
        public static final int view_settings = 0x7f06005d;
        public static final int donate = 0x7f06005e;
        public static final int before = 0x7f06005f;
        public static final int after = 0x7f060060;
        public static final int amount = 0x7f060061;
        public static final int activate = 0x7f060062;
        public static final int network_error = 0x7f060063;
        public static final int activate_error = 0x7f060064;
        public static final int donateTitle = 0x7f060065;
        public static final int donateDesc = 0x7f060066;
        public static final int thanks = 0x7f060067;
        public static final int thanksDesc = 0x7f060068;
        public static final int activateTitle = 0x7f060069;
        public static final int activateDesc = 0x7f06006a;
        public static final int textEditor = 0x7f06006b;
        public static final int open_error = 0x7f06006c;
        public static final int open_error_desc = 0x7f06006d;
        public static final int save_file = 0x7f06006e;
        public static final int yes = 0x7f06006f;
        public static final int no = 0x7f060070;
        public static final int size_exceed = 0x7f060071;
        public static final int save = 0x7f060072;
        public static final int save_success = 0x7f060073;
        public static final int save_error = 0x7f060074;
        public static final int open_as = 0x7f060075;
        public static final int text = 0x7f060076;
        public static final int audio = 0x7f060077;
        public static final int video = 0x7f060078;
        public static final int image = 0x7f060079;
        public static final int flash_player = 0x7f06007a;
        public static final int open_flash = 0x7f06007b;
        public static final int sd_analysis = 0x7f06007c;
        public static final int device = 0x7f06007d;
        public static final int sd = 0x7f06007e;
        public static final int avail = 0x7f06007f;
        public static final int total = 0x7f060080;
        public static final int loading = 0x7f060081;
        public static final int no_sd = 0x7f060082;
        public static final int select_all = 0x7f060083;
        public static final int unselect_all = 0x7f060084;
        public static final int subfloder_error = 0x7f060085;
        public static final int look_feel = 0x7f060086;
        public static final int theme = 0x7f060087;
        public static final int theme_desc = 0x7f060088;
        public static final int theme_light = 0x7f060089;
        public static final int theme_dark = 0x7f06008a;
        public static final int html_viewer = 0x7f06008b;
        public static final int lan_connection = 0x7f06008c;
        public static final int no_connection = 0x7f06008d;
        public static final int test = 0x7f06008e;
        public static final int test_success = 0x7f06008f;
        public static final int test_fail = 0x7f060090;
        public static final int fetch = 0x7f060091;
        public static final int scan = 0x7f060092;
        public static final int scanning = 0x7f060093;
        public static final int no_network = 0x7f060094;
        public static final int lan_server = 0x7f060095;
        public static final int lan_domain = 0x7f060096;
        public static final int lan_label = 0x7f060097;
        public static final int display_label = 0x7f060098;
        public static final int user_name = 0x7f060099;
        public static final int password = 0x7f06009a;
        public static final int anonymous = 0x7f06009b;
        public static final int connection_error = 0x7f06009c;
        public static final int connection_error_desc = 0x7f06009d;
        public static final int operation_failed = 0x7f06009e;
        public static final int network = 0x7f06009f;
        public static final int search_scope = 0x7f0600a0;
        public static final int current_folder = 0x7f0600a1;
        public static final int sd_card = 0x7f0600a2;
        public static final int file_type = 0x7f0600a3;
        public static final int all_types = 0x7f0600a4;
        public static final int apk = 0x7f0600a5;
        public static final int keyword = 0x7f0600a6;
        public static final int searchResult = 0x7f0600a7;
        public static final int pasteError = 0x7f0600a8;
        public static final int pasteErrorDesc = 0x7f0600a9;
        public static final int run_in_background = 0x7f0600aa;
        public static final int compressError = 0x7f0600ab;
        public static final int compressErrorDesc = 0x7f0600ac;
        public static final int root_settings = 0x7f0600ad;
        public static final int root_explorer = 0x7f0600ae;
        public static final int root_explorer_desc = 0x7f0600af;
        public static final int root_explorer_enable = 0x7f0600b0;
        public static final int root_explorer_fail = 0x7f0600b1;
        public static final int root_explorer_disable = 0x7f0600b2;
        public static final int mount_system = 0x7f0600b3;
        public static final int mount_system_desc = 0x7f0600b4;
        public static final int mount_system_writable = 0x7f0600b5;
        public static final int mount_system_fail = 0x7f0600b6;
        public static final int mount_system_readonly = 0x7f0600b7;
        public static final int read = 0x7f0600b8;
        public static final int write = 0x7f0600b9;
        public static final int execute = 0x7f0600ba;
        public static final int owner = 0x7f0600bb;
        public static final int group = 0x7f0600bc;
        public static final int others = 0x7f0600bd;
        public static final int create_shortcut = 0x7f0600be;
        public static final int download = 0x7f0600bf;
        public static final int paymentRequired = 0x7f0600c0;
        public static final int paymentDesc = 0x7f0600c1;
        public static final int image_gallery = 0x7f0600c2;
        public static final int md5 = 0x7f0600c3;
        public static final int files = 0x7f0600c4;
        public static final int folders = 0x7f0600c5;
        public static final int file = 0x7f0600c6;
        public static final int folder = 0x7f0600c7;
        public static final int path = 0x7f0600c8;
        public static final int cancel_progress = 0x7f0600c9;
        public static final int showThumbnails = 0x7f0600ca;
        public static final int showThumbnailsDesc = 0x7f0600cb;
        public static final int newFile = 0x7f0600cc;
        public static final int newFileDesc = 0x7f0600cd;
        public static final int homeDir = 0x7f0600ce;
        public static final int homeDirDesc = 0x7f0600cf;
        public static final int homeDirMsg = 0x7f0600d0;
        public static final int restore = 0x7f0600d1;
        public static final int create_bookmark = 0x7f0600d2;
        public static final int update_bookmark = 0x7f0600d3;
        public static final int fontSize = 0x7f0600d4;
        public static final int fontSizeDesc = 0x7f0600d5;
        public static final int normal = 0x7f0600d6;
        public static final int large = 0x7f0600d7;
        public static final int extraLarge = 0x7f0600d8;
        public static final int toolbarConf = 0x7f0600d9;
        public static final int toolbarConfDesc = 0x7f0600da;
        public static final int tabs = 0x7f0600db;
        public static final int dropbox = 0x7f0600dc;
        public static final int box = 0x7f0600dd;
        public static final int gdrive = 0x7f0600de;
        public static final int skydrive = 0x7f0600df;
        public static final int sugarsync = 0x7f0600e0;
        public static final int yandex = 0x7f0600e1;
        public static final int ubuntuone = 0x7f0600e2;
        public static final int aboutApp = 0x7f0600e3;
        public static final int capital_on = 0x7f0600e4;
        public static final int capital_off = 0x7f0600e5;
        public static final int help = 0x7f0600e6;
        public static final int ftp = 0x7f0600e7;
        public static final int ftps = 0x7f0600e8;
        public static final int sftp = 0x7f0600e9;
        public static final int ftp_all = 0x7f0600ea;
        public static final int port = 0x7f0600eb;
        public static final int encoding = 0x7f0600ec;
        public static final int mode = 0x7f0600ed;
        public static final int passive = 0x7f0600ee;
        public static final int active = 0x7f0600ef;
        public static final int encryption = 0x7f0600f0;
        public static final int implicit = 0x7f0600f1;
        public static final int explicit = 0x7f0600f2;
        public static final int reload = 0x7f0600f3;
        public static final int dav = 0x7f0600f4;
        public static final int dav_server = 0x7f0600f5;
        public static final int http = 0x7f0600f6;
        public static final int https = 0x7f0600f7;
        public static final int rootDir = 0x7f0600f8;
        public static final int start = 0x7f0600f9;
        public static final int stop = 0x7f0600fa;
        public static final int accessFrom = 0x7f0600fb;
        public static final int ftpShare = 0x7f0600fc;
        public static final int remember_choice = 0x7f0600fd;
        public static final int storage = 0x7f0600fe;
        public static final int system = 0x7f0600ff;
        public static final int gallery = 0x7f060100;
        public static final int music = 0x7f060101;
        public static final int movie = 0x7f060102;
        public static final int shortcut = 0x7f060103;
        public static final int item_selected = 0x7f060104;
        public static final int cannot_connect_message = 0x7f060105;
        public static final int billing_not_supported_message = 0x7f060106;
        public static final int sending_billing = 0x7f060107;
        public static final int billing_cancelled = 0x7f060108;
        public static final int billing_failed = 0x7f060109;
        public static final int billing_query = 0x7f06010a;
        public static final int billing_query_not_found = 0x7f06010b;
        public static final int folderItemCount = 0x7f06010c;
        public static final int folderItemsCount = 0x7f06010d;
        public static final int adfree = 0x7f06010e;
        public static final int adfreeTitle = 0x7f06010f;
        public static final int downloadAdfree = 0x7f060110;
        public static final int fivestars = 0x7f060111;
    }

    public static final class bool {
        public static final int ga_autoActivityTracking = 0x7f070000;
        public static final int ga_reportUncaughtExceptions = 0x7f070001;
    }

    public static final class style {
        public static final int AppTheme_Light = 0x7f0a0000;
        public static final int AppTheme_Dark = 0x7f0a0002;
        public static final int AppTheme_Dark_Transparent = 0x7f0a0003;
        public static final int AppTheme_Light_Transparent = 0x7f0a0004;
        public static final int NotificationText = 0x7f0a0005;
        public static final int NotificationTitle = 0x7f0a0006;
        public static final int WindowTitleBackground = 0x7f0a0007;
        public static final int AppButtonBar = 0x7f0a0001;
        public static final int AppLightButton = 0x7f0a0008;
        public static final int AppDarkButton = 0x7f0a0009;
    }

    public static final class array {
        public static final int sort_types = 0x7f080000;
        public static final int themes = 0x7f080001;
        public static final int file_types = 0x7f080002;
        public static final int fontSizes = 0x7f080003;
    }
}
