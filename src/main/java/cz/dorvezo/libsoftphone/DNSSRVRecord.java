package cz.dorvezo.libsoftphone;

/**
 * One answer of a DNS SRV query, as passed to Observer.onDNSQueryDone.
 */
public final class DNSSRVRecord {
    public DNSSRVRecord(String target, int port, int priority, int weight) {
        this.target = target;
        this.port = port;
        this.priority = priority;
        this.weight = weight;
    }

    public String target;
    public int port;
    public int priority;
    public int weight;
}
