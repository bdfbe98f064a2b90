package cloud.branovio.android;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary=0x7f060036;
    public static int iconBackground=0x7f06007e;
    public static int splashscreen_background=0x7f0603c9;
  }
  public static final class drawable {
    private drawable() {}

    public static int __node_modules_pnpm_exporouter57029_hxvmgldwlh3qxc7bmblv6vntvy_node_modules_exporouter_assets_arrow_down=0x7f080028;
    public static int __node_modules_pnpm_exporouter57029_hxvmgldwlh3qxc7bmblv6vntvy_node_modules_exporouter_assets_arrow_right=0x7f080029;
    public static int __node_modules_pnpm_exporouter57029_hxvmgldwlh3qxc7bmblv6vntvy_node_modules_exporouter_assets_checkmark=0x7f08002a;
    public static int __node_modules_pnpm_exporouter57029_hxvmgldwlh3qxc7bmblv6vntvy_node_modules_exporouter_assets_error=0x7f08002b;
    public static int __node_modules_pnpm_exporouter57029_hxvmgldwlh3qxc7bmblv6vntvy_node_modules_exporouter_assets_file=0x7f08002c;
    public static int __node_modules_pnpm_exporouter57029_hxvmgldwlh3qxc7bmblv6vntvy_node_modules_exporouter_assets_forward=0x7f08002d;
    public static int __node_modules_pnpm_exporouter57029_hxvmgldwlh3qxc7bmblv6vntvy_node_modules_exporouter_assets_pkg=0x7f08002e;
    public static int __node_modules_pnpm_exporouter57029_hxvmgldwlh3qxc7bmblv6vntvy_node_modules_exporouter_assets_reactnavigation_elements_backicon=0x7f08002f;
    public static int __node_modules_pnpm_exporouter57029_hxvmgldwlh3qxc7bmblv6vntvy_node_modules_exporouter_assets_reactnavigation_elements_backiconmask=0x7f080030;
    public static int __node_modules_pnpm_exporouter57029_hxvmgldwlh3qxc7bmblv6vntvy_node_modules_exporouter_assets_reactnavigation_elements_clearicon=0x7f080031;
    public static int __node_modules_pnpm_exporouter57029_hxvmgldwlh3qxc7bmblv6vntvy_node_modules_exporouter_assets_reactnavigation_elements_closeicon=0x7f080032;
    public static int __node_modules_pnpm_exporouter57029_hxvmgldwlh3qxc7bmblv6vntvy_node_modules_exporouter_assets_reactnavigation_elements_searchicon=0x7f080033;
    public static int __node_modules_pnpm_exporouter57029_hxvmgldwlh3qxc7bmblv6vntvy_node_modules_exporouter_assets_sitemap=0x7f080034;
    public static int __node_modules_pnpm_exporouter57029_hxvmgldwlh3qxc7bmblv6vntvy_node_modules_exporouter_assets_unmatched=0x7f080035;
    public static int assets_favicon=0x7f080085;
    public static int ic_launcher_background=0x7f08010f;
    public static int notification_icon=0x7f0801b0;
    public static int rn_edit_text_material=0x7f0801bb;
    public static int splashscreen_logo=0x7f0801c1;
  }
  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port=0x7f0b004a;
  }
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f100000;
    public static int ic_launcher_background=0x7f100001;
    public static int ic_launcher_foreground=0x7f100002;
    public static int ic_launcher_monochrome=0x7f100003;
    public static int ic_launcher_round=0x7f100004;
  }
  public static final class raw {
    private raw() {}

    public static int __node_modules_pnpm_expogooglefontsmaterialsymbols0443_node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular=0x7f120000;
    public static int __node_modules_pnpm_reactnativevectoriconsionicons1314_expoconfigplugins57011_typescript603__re_ezi3ncajuh4rmudte64fvraz4u_node_modules_reactnativevectoricons_ionicons_fonts_ionicons=0x7f120001;
    public static int __node_modules_pnpm_reactnativevectoriconsmaterialdesignicons1314_expoconfigplugins57011_typescri_qvc35cfjsehsg6h3yns4p4tiei_node_modules_reactnativevectoricons_materialdesignicons_fonts_materialdesignicons=0x7f120002;
    public static int assets_sounds_callprelude=0x7f120003;
    public static int assets_sounds_waithollow01=0x7f120004;
    public static int assets_sounds_waithollow02=0x7f120005;
    public static int assets_sounds_waithollow03=0x7f120006;
    public static int assets_sounds_waithollow04=0x7f120007;
    public static int assets_sounds_waithollow05=0x7f120008;
    public static int assets_sounds_waithollow06=0x7f120009;
    public static int assets_sounds_waithollow07=0x7f12000a;
    public static int assets_sounds_waithollow08=0x7f12000b;
    public static int assets_sounds_waithollow09=0x7f12000c;
    public static int assets_sounds_waithollow10=0x7f12000d;
    public static int assets_sounds_waitwood01=0x7f12000e;
    public static int assets_sounds_waitwood02=0x7f12000f;
    public static int assets_sounds_waitwood03=0x7f120010;
    public static int assets_sounds_waitwood04=0x7f120011;
    public static int assets_sounds_waitwood05=0x7f120012;
    public static int assets_sounds_waitwood06=0x7f120013;
    public static int assets_sounds_waitwood07=0x7f120014;
    public static int assets_sounds_waitwood08=0x7f120015;
    public static int assets_sounds_waitwood09=0x7f120016;
    public static int assets_sounds_waitwood10=0x7f120017;
    public static int assets_sounds_warmend=0x7f120018;
    public static int assets_sounds_warmstart=0x7f120019;
    public static int keep=0x7f12001b;
  }
  public static final class string {
    private string() {}

    public static int ExpoLocalization_supportsRTL=0x7f130001;
    public static int app_name=0x7f130023;
    public static int expo_runtime_version=0x7f1300cf;
    public static int expo_splash_screen_resize_mode=0x7f1300d0;
    public static int react_native_dev_server_ip=0x7f1301b9;
  }
  public static final class style {
    private style() {}

    public static int AppTheme=0x7f14000d;
    public static int Theme_App_SplashScreen=0x7f14028a;
  }
}
