package cz.dorvezo.libsoftphone;

public final class CallRate {

    /**
     * Price of the running call as the provider formats it.
     */
    public static final class Record {
        public Record(String formattedRate) {
            this.formattedRate = formattedRate;
        }

        public String formattedRate;
    }
}
