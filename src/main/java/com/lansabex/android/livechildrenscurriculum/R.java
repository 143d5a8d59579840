package com.lansabex.android.livechildrenscurriculum;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int banner=0x7f020000;
        public static final int bg=0x7f020001;
        public static final int calendar_header=0x7f020002;
        public static final int footer=0x7f020003;
        public static final int header=0x7f020004;
        public static final int header_wide=0x7f020005;
        public static final int ic_menu_cc=0x7f020006;
        public static final int ic_menu_show_list=0x7f020007;
        public static final int icon=0x7f020008;
        public static final int info_header=0x7f020009;
        public static final int logo=0x7f02000a;
        public static final int messages_header=0x7f02000b;
        public static final int news_header=0x7f02000c;
        public static final int splash=0x7f02000d;
    }
    public static final class id {
        public static final int about_text=0x7f050001;
        public static final int about_text2=0x7f050002;
        public static final int app_web_kit_content_banner=0x7f050003;
        public static final int app_web_kit_url_banner=0x7f050005;
        public static final int app_web_kit_url_title=0x7f050006;
        public static final int bg=0x7f05000e;
        public static final int btnLogoutCancel=0x7f050021;
        public static final int btnLogoutLogout=0x7f050022;
        public static final int btn_more_about=0x7f050027;
        public static final int btn_more_logout=0x7f050028;
        public static final int calendar_banner=0x7f050007;
        public static final int checkBoxRememberMe=0x7f05001a;
        public static final int emailLabel=0x7f050013;
        public static final int lesson_banner=0x7f05000a;
        public static final int lesson_tabhost=0x7f05000b;
        public static final int linearLayout1=0x7f050009;
        public static final int listitembottomtext=0x7f05000d;
        public static final int listitemtoptext=0x7f05000c;
        public static final int loginSubmitEmptyLabel=0x7f050019;
        public static final int loginSubmitEmptyLabel2=0x7f050017;
        public static final int loginSubmitEmptyLabel3=0x7f05001c;
        public static final int loginSubmitEmptyLabel4=0x7f05001e;
        public static final int login_email=0x7f050014;
        public static final int login_password=0x7f050016;
        public static final int login_submit=0x7f05001b;
        public static final int login_user_id=0x7f050012;
        public static final int logo=0x7f05000f;
        public static final int logout_text=0x7f050020;
        public static final int mainRootLayout=0x7f050023;
        public static final int main_banner=0x7f050000;
        public static final int main_tabhost=0x7f050024;
        public static final int messages_banner=0x7f050025;
        public static final int more_banner=0x7f050026;
        public static final int news_banner=0x7f050029;
        public static final int passwordLabel=0x7f050015;
        public static final int splash_view=0x7f05002a;
        public static final int tableLayout1=0x7f050010;
        public static final int textViewForgetPasswordLink=0x7f050018;
        public static final int textViewNewAccount1=0x7f05001d;
        public static final int textViewNewAccount2=0x7f05001f;
        public static final int userLabel=0x7f050011;
        public static final int view_part=0x7f050008;
        public static final int web_engine=0x7f050004;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int app_web_kit_content=0x7f030001;
        public static final int app_web_kit_url=0x7f030002;
        public static final int calendar=0x7f030003;
        public static final int lesson=0x7f030004;
        public static final int list_item=0x7f030005;
        public static final int list_item2=0x7f030006;
        public static final int login=0x7f030007;
        public static final int logout=0x7f030008;
        public static final int main=0x7f030009;
        public static final int messages=0x7f03000a;
        public static final int more=0x7f03000b;
        public static final int news=0x7f03000c;
        public static final int splash=0x7f03000d;
        public static final int webkit=0x7f03000e;
    }
    public static final class string {
        public static final int RememberMe_text=0x7f040010;
        public static final int about_link_text=0x7f040004;
        public static final int about_text=0x7f040005;
        public static final int app_name=0x7f040001;
        public static final int before_and_after_text=0x7f040013;
        public static final int calendar_text=0x7f040002;
        public static final int cancel_text=0x7f04000b;
        public static final int close_text=0x7f04000a;
        public static final int email_field=0x7f04000e;
        public static final int error_text=0x7f040011;
        public static final int hello=0x7f040000;
        public static final int lesson_guide_text=0x7f040012;
        public static final int login_btn=0x7f04000f;
        public static final int login_text=0x7f040008;
        public static final int logout_text=0x7f040007;
        public static final int messages_text=0x7f040006;
        public static final int more_text=0x7f040009;
        public static final int news_text=0x7f040003;
        public static final int password_field=0x7f04000d;
        public static final int prep_text=0x7f040014;
        public static final int user_field=0x7f04000c;
    }
}
