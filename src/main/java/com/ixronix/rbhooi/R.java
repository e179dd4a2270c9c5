package com.ixronix.rbhooi;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_action_search=0x7f020000;
        public static final int ic_launcher=0x7f020001;
    }
    public static final class id {
        public static final int buttonAdd=0x7f070001;
        public static final int buttonCancel=0x7f070004;
        public static final int buttonCenter=0x7f07001c;
        public static final int buttonGPS=0x7f07001b;
        public static final int buttonOK=0x7f070003;
        public static final int buttonUpdate=0x7f070002;
        public static final int buttonVoice=0x7f07001d;
        public static final int define=0x7f07001f;
        public static final int device=0x7f07001e;
        public static final int editLatitude=0x7f070006;
        public static final int editLongitude=0x7f070008;
        public static final int editWord=0x7f07000a;
        public static final int listView1=0x7f07000f;
        public static final int listView2=0x7f070000;
        public static final int radio1=0x7f07000c;
        public static final int radio2=0x7f07000d;
        public static final int radio3=0x7f07000e;
        public static final int radioGroup1=0x7f07000b;
        public static final int textAngle=0x7f070019;
        public static final int textAngleValue=0x7f07001a;
        public static final int textGPS=0x7f070010;
        public static final int textLatitude=0x7f070005;
        public static final int textLatitudeValue=0x7f070011;
        public static final int textLongitude=0x7f070007;
        public static final int textLongitudeValue=0x7f070012;
        public static final int textResult=0x7f070017;
        public static final int textResultValue=0x7f070018;
        public static final int textRobi=0x7f070015;
        public static final int textRobiValue=0x7f070016;
        public static final int textSensor=0x7f070013;
        public static final int textSensorValue=0x7f070014;
        public static final int textWord=0x7f070009;
    }
    public static final class layout {
        public static final int activity_define_place=0x7f030000;
        public static final int activity_device_list=0x7f030001;
        public static final int activity_robicon=0x7f030002;
    }
    public static final class menu {
        public static final int activity_robicon=0x7f060000;
    }
    public static final class string {
        public static final int OK=0x7f040013;
        public static final int add_word=0x7f040011;
        public static final int app_name=0x7f040000;
        public static final int cancel=0x7f040014;
        public static final int define=0x7f040009;
        public static final int device=0x7f040008;
        public static final int gps=0x7f040003;
        public static final int latitude=0x7f04000c;
        public static final int longitude=0x7f04000d;
        public static final int menu_settings=0x7f040001;
        public static final int radio1=0x7f040015;
        public static final int radio2=0x7f040016;
        public static final int radio3=0x7f040017;
        public static final int result=0x7f040005;
        public static final int robi_angle=0x7f040007;
        public static final int robi_direction=0x7f040006;
        public static final int sensor_direction=0x7f040004;
        public static final int set_center=0x7f040010;
        public static final int set_gps=0x7f04000f;
        public static final int simulation=0x7f04000e;
        public static final int title_activity_robicon=0x7f040002;
        public static final int update_word=0x7f040012;
        public static final int voice=0x7f04000a;
        public static final int word=0x7f04000b;
    }
    public static final class style {
        public static final int AppTheme=0x7f050000;
    }
}
