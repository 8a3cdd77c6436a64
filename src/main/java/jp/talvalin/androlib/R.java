package jp.talvalin.androlib;

public final class R {
    public static final class drawable {
        public static int ic_launcher = 0x7f02002a;
    }
    public static final class string {
        public static int app_name = 0x7f050000;
        public static int cancel = 0x7f050001;
        public static int select_media = 0x7f050002;
        public static int failed_to_get_destination_to_save_of_media = 0x7f050003;
        public static int error_reporting_confirm_title = 0x7f050004;
        public static int error_reporting_confirm_body = 0x7f050005;
        public static int error_reporting_do = 0x7f050006;
    }
    public static final class style {
        /** 
        Base application theme, dependent on API level. This theme is replaced
        by AppBaseTheme from res/values-vXX/styles.xml on newer devices.
        
        	Theme customizations available in newer API levels can go in
        	res/values-vXX/styles.xml, while customizations related to
        	backward-compatibility can go here.
        
        		Base application theme for API 11+. This theme completely replaces
        		AppBaseTheme from res/values/styles.xml on API 11+ devices.
    
        	API 11 theme customizations can go here.
        
            Theme customizations available in newer API levels can go in
        	res/values-vXX/styles.xml, while customizations related to
        	backward-compatibility can go here.
        */
        public static int AppBaseTheme = 0x7f060000;
        /** Application theme.
            	All customizations that are NOT specific to a particular API-level can go here.
         */
        public static int AppTheme = 0x7f060001;
    }
}
