package cloud.branovio.notifications;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int branovio_channel_attention = 0x7f13007c;
        public static int branovio_channel_live = 0x7f13007d;
        public static int branovio_channel_messages = 0x7f13007e;
        public static int branovio_channel_scheduled = 0x7f13007f;
        public static int branovio_scheduled_title = 0x7f130085;

        public static int branovio_attention_takeover = 0x7f130078;
        public static int branovio_attention_input = 0x7f130077;
        public static int branovio_attention_failed = 0x7f130076;
        public static int branovio_call_title = 0x7f13007b;
        public static int branovio_call_text = 0x7f13007a;
        public static int branovio_call_channel = 0x7f130079;
        public static int branovio_replied = 0x7f130083;
        public static int branovio_replied_group = 0x7f130084;
        public static int branovio_live_working = 0x7f130082;
        public static int branovio_live_one = 0x7f130081;
        public static int branovio_live_many = 0x7f130080;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_branovio_notification = 0x7f08010a;
    }
}
