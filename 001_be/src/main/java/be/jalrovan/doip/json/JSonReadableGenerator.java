package be.jalrovan.doip.json;

/**
 *Interface for classes which can generate JSOnReadable instances
 */
public interface JSonReadableGenerator {
    /**
     * Each call should return a new instance, because readArrayFromParser fills and keeps every
     * object returned.
     */
    public JSonReadWritable generateInstance();
}
