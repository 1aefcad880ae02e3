package eu.taldevo.somnio;

/** Risorse dell'app. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int somnio_sfondo = 0x7f050065;
        public static int somnio_card = 0x7f05005e;
        public static int somnio_vetro = 0x7f05006e;
        public static int somnio_secondaria = 0x7f050064;
        public static int somnio_tenue = 0x7f050067;
        public static int somnio_bordo = 0x7f05005d;
        public static int somnio_marchio_fondo = 0x7f050060;
        public static int somnio_accento = 0x7f05005c;
        public static int somnio_testo = 0x7f050068;
        public static int somnio_testo_tenue = 0x7f050069;
        public static int somnio_oro = 0x7f050061;
        public static int somnio_oro_chiaro = 0x7f050062;
        public static int somnio_oro_scuro = 0x7f050063;
        public static int somnio_su_oro = 0x7f050066;
        public static int somnio_errore = 0x7f05005f;
        public static int somnio_velo_leggero = 0x7f05006b;
        public static int somnio_velo_medio = 0x7f05006c;
        public static int somnio_velo_denso = 0x7f05006a;
        public static int somnio_velo_pieno = 0x7f05006d;
    }

    public static final class drawable {
        private drawable() {}
        public static int sfondo_oro = 0x7f07008c;
        public static int sfondo_card = 0x7f070089;
        public static int sfondo_campo = 0x7f070088;
        public static int sfondo_contorno = 0x7f07008a;
        public static int sfondo_google = 0x7f07008b;
        public static int logo_google = 0x7f070077;
        public static int logo_soway = 0x7f070079;
        public static int logo_somnio = 0x7f070078;
        public static int logo_webagency = 0x7f07007a;
        public static int icona_primo_piano = 0x7f070076;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class style {
        private style() {}
        public static int Theme_Somnio = 0x7f0e010b;
    }
}
