/*
 * Lists the actions a Setting can hold; Setting defaults to QrCloud.
 */
package com.example.usbtest.model

enum class ActionType {
    QrCloud, QrMacAddress
}
