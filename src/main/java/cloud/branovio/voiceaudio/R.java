package cloud.branovio.voiceaudio;

public final class R {
    private R() {}
}
