package cz.dorvezo.libsoftphoneEx;

public final class Voicemail {

    /**
     * Voicemail box state of one account.
     */
    public static final class Record {
        public Record(int newMessages) {
            this.newMessages = newMessages;
        }

        public int newMessages;
    }
}
