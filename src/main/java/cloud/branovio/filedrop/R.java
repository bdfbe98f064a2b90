package cloud.branovio.filedrop;

public final class R {
    private R() {}
}
