package android.taobao.common.i;

/**
 * Marks request and response objects of the MTOP gateway.
 */
public interface IMTOPDataObject {
}
