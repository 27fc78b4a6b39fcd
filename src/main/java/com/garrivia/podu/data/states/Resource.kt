/*
 * Pairs optional data with a SUCCESS, ERROR or LOADING status; only error sets a message, and the
 * other factories store an empty string.
 */
package com.garrivia.podu.data.states

data class Resource<out T>( val status: Status, val data: T?, val messageError: String) {

    enum  class  Status{
        SUCCESS,ERROR,LOADING
    }

    companion object {
        fun <T> success(data: T? = null): Resource<T> {
            return Resource(Status.SUCCESS, data, "")
        }

        /**
         * The message comes first, so error("text") can be called without any data.
         */
        fun <T> error(errorMessage: String = "",data: T? = null): Resource<T> {
            return Resource(Status.ERROR,data, errorMessage)
        }

        fun <T> loading(data: T? = null): Resource<T> {
            return Resource(Status.LOADING, data, "")
        }
    }


}
