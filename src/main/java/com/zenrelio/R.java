package com.zenrelio;

public final class R {
    public static final class anim {
        public static final int push_left_in=0x7f040000;
        public static final int push_left_out=0x7f040001;
        public static final int push_right_in=0x7f040002;
        public static final int push_right_out=0x7f040003;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int affair=0x7f020000;
        public static final int apply=0x7f020001;
        public static final int applys=0x7f020002;
        public static final int back=0x7f020003;
        public static final int back1=0x7f020004;
        public static final int back2=0x7f020005;
        public static final int curlocation=0x7f020006;
        public static final int curlocationtext=0x7f020007;
        public static final int foot=0x7f020008;
        public static final int foot1=0x7f020009;
        public static final int foot16=0x7f02000a;
        public static final int forward=0x7f02000b;
        public static final int forwards=0x7f02000c;
        public static final int gps=0x7f02000d;
        public static final int help=0x7f02000e;
        public static final int homepage=0x7f02000f;
        public static final int homepages=0x7f020010;
        public static final int homepagetext=0x7f020011;
        public static final int ic_launcher=0x7f020012;
        public static final int image_button=0x7f020013;
        public static final int locate=0x7f020014;
        public static final int location=0x7f020015;
        public static final int logo=0x7f020016;
        public static final int movework=0x7f020017;
        public static final int moveworktext=0x7f020018;
        public static final int navigation=0x7f020019;
        public static final int navigations=0x7f02001a;
        public static final int notice=0x7f02001b;
        public static final int refresh=0x7f02001c;
        public static final int refreshs=0x7f02001d;
        public static final int report=0x7f02001e;
        public static final int request=0x7f02001f;
        public static final int ret=0x7f020020;
        public static final int rets=0x7f020021;
        public static final int separate=0x7f020022;
        public static final int separatedown=0x7f020023;
        public static final int sign=0x7f020024;
        public static final int signtext=0x7f020025;
        public static final int submit=0x7f020026;
        public static final int uinfo=0x7f020027;
    }
    public static final class id {
        public static final int Company=0x7f070002;
        public static final int ItemTitle=0x7f070020;
        public static final int MyListItem=0x7f07001f;
        public static final int MyListView=0x7f07000d;
        public static final int Title=0x7f07000b;
        public static final int curlocation=0x7f070016;
        public static final int details=0x7f070000;
        public static final int homepage=0x7f070013;
        public static final int img_logo=0x7f070003;
        public static final int inputlayout=0x7f070006;
        public static final int kaoqin_yaoqiu=0x7f070012;
        public static final int listView1=0x7f07001e;
        public static final int movework=0x7f070017;
        public static final int qiandao=0x7f070010;
        public static final int separate=0x7f07000e;
        public static final int separatedown=0x7f070018;
        public static final int sign=0x7f070015;
        public static final int submit=0x7f070009;
        public static final int tab1=0x7f07001a;
        public static final int tab2=0x7f07001b;
        public static final int tab3=0x7f07001c;
        public static final int tab4=0x7f07001d;
        public static final int tabhost=0x7f070019;
        public static final int telText=0x7f070008;
        public static final int textView1=0x7f070005;
        public static final int textView2=0x7f07000a;
        public static final int textresult1=0x7f07000c;
        public static final int txtLogin=0x7f070004;
        public static final int txtshow=0x7f070007;
        public static final int use1=0x7f07000f;
        public static final int use3=0x7f070014;
        public static final int weizhi=0x7f070011;
        public static final int wv=0x7f070001;
    }
    public static final class layout {
        public static final int facerecogn=0x7f030000;
        public static final int main=0x7f030001;
        public static final int my_listitem=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    }
    public static final class style {
        public static final int BackgroundOnly=0x7f060001;
        public static final int MyTheme_NoTitleBar_CustomBackground=0x7f060000;
    }
}
