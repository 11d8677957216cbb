package com.bratalia.appwall.bean

/**
 * The recommendation entry as Gson reads it: status 1 carries the page in data.url.
 */
class AppWallBean {
    var status: Int = 0
    var msg: String? = null
    var data: Data = Data()

    class Data {
        var url: String = ""
    }
}
