package kd.bos.audit;

/** Stand-in: an audit scope, closed when the audited call ends. */
public interface Auditable extends AutoCloseable {
    @Override
    void close();
}
