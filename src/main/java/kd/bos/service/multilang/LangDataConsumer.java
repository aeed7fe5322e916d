/*
 * Callback that receives one translated entry: type, id, property and text.
 */
package kd.bos.service.multilang;

/**
 * 多语言词条的访问者：词条类型、对象标识、属性（name 或 desc）及该语言的翻译
 */
@FunctionalInterface
public interface LangDataConsumer {

    void accept(String type, String id, String key, String value);
}
