// Stand-in, part of the runtime-permission library (see com/a/a/a/Permissions.kt): holds the callback that
// runs once all the permissions are granted.
package com.a.a

class a_2 private constructor(val callback: () -> Unit) {
    companion object {
        fun a(callback: () -> Unit) = a_2(callback)
    }
}
