// Stand-in for Baidu's Android OCR SDK (see com.baidu.ocr.sdk.OCR): one line of recognised text.
package com.baidu.ocr.sdk.model;

public class WordSimple {
    private final String words;

    public WordSimple(String words) {
        this.words = words;
    }

    public String getWords() {
        return words;
    }
}
