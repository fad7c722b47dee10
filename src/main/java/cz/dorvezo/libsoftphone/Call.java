/*
 * Groups plain value holders for the per-call data that Instance.Calls returns: Statistics from
 * getStatistics and PayloadNumbers from getPayloadNumbers. Call itself has no state and only
 * namespaces these nested classes.
 */
package cz.dorvezo.libsoftphone;

public final class Call {
    public static final class Statistics {
        public static final class Traffic {
            /**
             * Packet and octet totals for one direction of a call's traffic.
             */
            public static final class Counts {
                public Counts(long packetCount, long octetCount) {
                    this.packetCount = packetCount;
                    this.octetCount = octetCount;
                }

                public long packetCount;
                public long octetCount;
            }

            public Traffic(Counts incoming, Counts outgoing) {
                this.incoming = incoming;
                this.outgoing = outgoing;
            }

            /**
             * Unlike the other fields these two are package-private, so code outside this package
             * can build a Traffic but cannot read its counts.
             */
            Counts incoming;
            Counts outgoing;

        }

        public Statistics(Traffic traffic, int networkPacketLossPercentage, int jitterBufferPacketLossPercentage,
                          double maxJitter, double avgJitter) {
            this.traffic = traffic;
            this.networkPacketLossPercentage = networkPacketLossPercentage;
            this.jitterBufferPacketLossPercentage = jitterBufferPacketLossPercentage;
            this.maxJitter = maxJitter;
            this.avgJitter = avgJitter;
        }

        public Traffic traffic;
        public int networkPacketLossPercentage;
        public int jitterBufferPacketLossPercentage;
        public double maxJitter;
        public double avgJitter;
    }

    /**
     * Incoming and outgoing payload numbers, both kept as strings.
     */
    public static final class PayloadNumbers {
        public PayloadNumbers(String incoming, String outgoing) {
            this.incoming = incoming;
            this.outgoing = outgoing;
        }

        public String incoming;
        public String outgoing;
    }

    public Call() {
    }
}
