package com.bridedex.nbrclient.datarules;

public final class R {

    public static final class xml {
        public static int nbr_data_extraction_rules = 0x7f070000;
        public static int nbr_network_security = 0x7f070001;

        private xml() {}
    }

    private R() {}

}
