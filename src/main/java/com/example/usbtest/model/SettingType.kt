package com.example.usbtest.model

/**
 * Enumerates the kinds a Setting can declare through its type field.
 */
enum class SettingType {
    String, Boolean, Float, Integer, Choice, ReadOnly, Header, IP, Button, ChoiceString
}
