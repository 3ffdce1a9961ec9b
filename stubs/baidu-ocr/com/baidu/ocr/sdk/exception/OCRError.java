// Stand-in for Baidu's Android OCR SDK (see com.baidu.ocr.sdk.OCR): a failed call.
package com.baidu.ocr.sdk.exception;

public class OCRError extends Exception {
    public OCRError(String message, Throwable cause) {
        super(message, cause);
    }
}
