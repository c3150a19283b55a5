package com.example.networkscanner

import com.google.gson.reflect.TypeToken

/**
 * This subclass keeps the generic element type for Gson despite erasure.
 */
private class SavedTagListTypeToken : TypeToken<MutableList<NFCActivity.SavedTag>>()
