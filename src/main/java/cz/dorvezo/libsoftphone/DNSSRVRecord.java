package cz.dorvezo.libsoftphone;

/**
 * One answer of a DNS SRV query, as passed to Observer.onDNSQueryDone.
 */
public final class DNSSRVRecord {
}
