package cz.dorvezo.libsoftphone;

public final class Balance {

    /**
     * Account balance as the provider formats it.
     */
    public static final class Record {
        public Record(String balanceString) {
            this.balanceString = balanceString;
        }

        public String balanceString;
    }
}
