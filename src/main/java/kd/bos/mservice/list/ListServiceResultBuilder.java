/*
 * Builds ListServiceResult values from ResultCodeEnum entries. success wraps a payload and uses
 * the SUCCESS entry's flag, code and message. The error variants carry no payload. They take their
 * flag, code and message from ERROR or from a given entry.
 */
package kd.bos.mservice.list;

import kd.bos.service.ResultCodeEnum;

class ListServiceResultBuilder {

    static <T> ListServiceResult<T> success(T data) {
        return new ListServiceResult(ResultCodeEnum.SUCCESS.getSuccess(), ResultCodeEnum.SUCCESS.getCode(), ResultCodeEnum.SUCCESS.getMessage(), data);
    }

    static <T> ListServiceResult<T> error() {
        return new ListServiceResult(ResultCodeEnum.ERROR.getSuccess(), ResultCodeEnum.ERROR.getCode(), ResultCodeEnum.ERROR.getMessage());
    }

    static <T> ListServiceResult<T> errorOf(ResultCodeEnum resultCodeEnum) {
        return new ListServiceResult(resultCodeEnum.getSuccess(), resultCodeEnum.getCode(), resultCodeEnum.getMessage());
    }

    /**
     * Keeps the entry's success flag and code but puts the caller's text in place of the entry's
     * message.
     */
    static <T> ListServiceResult<T> errorOf(ResultCodeEnum resultCodeEnum, String message) {
        return new ListServiceResult(resultCodeEnum.getSuccess(), resultCodeEnum.getCode(), message);
    }



}
