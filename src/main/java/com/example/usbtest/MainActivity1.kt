/*
 * Lets the user pick a document tree with the system picker. It then takes the first entry under
 * otg:/ whose name contains "sett", reads it as windows-1251 text and shows it in a scrolling text
 * view. The write button deletes that file and creates SETTINGS.TXT in the picked tree root with
 * the edit box text, so a tree must be picked first. An injected UsbBroadcastReceiver is
 * registered in onCreate for permission, attach and detach broadcasts, and unregistered in
 * onDestroy.
 */
package com.example.usbtest

import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import com.example.usbtest.databinding.ActivityMainBinding
import com.example.usbtest.filesystem.FileWrapper
import com.example.usbtest.filesystem.PathMapper
import com.example.usbtest.usb.usb.SingletonUsbOtg
import com.example.usbtest.utils.OTGUtil
import com.garvimex.eclerk_pharma.data.source.usb.UsbServiceImpl
import dagger.hilt.android.AndroidEntryPoint
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.nio.charset.Charset
import javax.inject.Inject

@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity1 : Hilt_MainActivity1() {
    /**
     * Hilt injects this during super.onCreate, so it is ready when it is registered at the end of
     * onCreate.
     */
    @Inject
    lateinit var usbReceiver : UsbBroadcastReceiver

   @Inject
   lateinit var usbServiceImpl: UsbServiceImpl

    /**
     * Filled in onCreate with the permission, attach and detach actions that UsbBroadcastReceiver
     * matches on.
     */
    var filter = IntentFilter()

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is registered on this activity, so it has to be unregistered here as well
        unregisterReceiver(usbReceiver)
    }

    /**
     * Set only in the picker result; reading a lateinit before it is set throws.
     */
    lateinit var settings: DocumentFile


    /**
     * Inflated in onCreate before any view is touched; getFiles and both click handlers depend on
     * it.
     */
    lateinit var binding: ActivityMainBinding

    /**
     * Remaps the otg:/ root through PathMapper and writes each entry name into the text view, one
     * per line.
     */
    @androidx.annotation.RequiresApi(Build.VERSION_CODES.R)
    private fun getFiles() {
       var path = "otg:/"
        path = PathMapper.remapPathForApi30OrAbove(path, false)
        val list = PathMapper.getFilesList(path, true)
        // An empty list leaves the text view empty, and every name, including the last, ends with
        // a newline.
        binding.tv.text = buildString {
            list.forEach {
                append(it.name)
                append("\n")
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val context = this
        // Result launchers must be registered before the activity starts, so this happens in
        // onCreate.
        var resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {result ->
            if (result.resultCode == RESULT_OK){
                val usbOtgRoot = result.data?.data
                // Kept in the shared singleton, where the write button reads it again with !! to
                // open the tree.
                SingletonUsbOtg.getInstance().usbOtgRoot = usbOtgRoot
                println("URI = $usbOtgRoot")
                val listfiles = mutableListOf<FileWrapper>()
                // Collects every entry under otg:/. If no name contains "sett", nothing is shown.
                OTGUtil.getDocumentFiles("otg:/", context) {
                    listfiles.add(it)
                }
                // The settings file is the first one whose name contains "sett"
                settings = OTGUtil.getDocumentFile(
                    (listfiles.firstOrNull { file ->
                        file.name!!.contains("sett", ignoreCase = true)
                    } ?: return@registerForActivityResult).path,
                    context,
                    false
                )!!
                // readLines closes the reader when it is done and drops line endings, so each line
                // gets its "\n" back.
                val inputStream = contentResolver.openInputStream(settings.uri)!!
                // windows-1251 is a single-byte code page, so each byte decodes to exactly one
                // char.
                val reader = InputStreamReader(inputStream,Charset.forName("windows-1251"))
                var res = StringBuilder()
                reader.readLines().forEach {
                    res.append(it).append("\n")
                    println(it)
                }
                // This block only sets a scrolling movement method on the text view; the builder
                // is left as it is.
                res
                    .run {
                        binding.tv.movementMethod = ScrollingMovementMethod()
                    }

                binding.tv.text = buildString {
                    listfiles.forEach {
                        append("name=${it.name} path = ${it.path} fulluri = ${it.fullUri}")
                        append("\n")
                        append("FILE SIZE = ${settings.length()}")
                    }
                }
                // The file contents are what stays on screen once the picker result is handled.
                binding.tv.text = res.toString()
            }
        }
        // Opens the system tree picker; its result arrives in resultLauncher above.
        binding.saf.setOnClickListener{
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            resultLauncher.launch(intent)
        }
        binding.write.setOnClickListener{
            // Requires a tree to have been picked first. Both settings and usbOtgRoot are set only
            // in the picker result, so an earlier press writes nothing.
            if (!::settings.isInitialized) return@setOnClickListener
            settings.delete()
            // The file is created in the picked tree root, not in the folder where the old
            // settings file was found.
            val dir = DocumentFile.fromTreeUri(context, SingletonUsbOtg.getInstance().usbOtgRoot!!)
            val file = dir!!.createFile("text/plain", "SETTINGS.TXT")
            val ostream =  contentResolver.openOutputStream(file!!.uri)!!
            // windows-1251, the charset the file is read in.
            val writer = PrintWriter(OutputStreamWriter(ostream, Charset.forName("windows-1251")))
            writer.print(binding.et.text.toString())
            // Closing the PrintWriter flushes and closes the wrapped writer and stream;
            // PrintWriter reports write errors through checkError and does not throw.
            writer.close()
            ostream.flush()
            ostream.close()



        }

        // This must match ACTION_USB_PERMISSION in UsbBroadcastReceiver, which compares the action
        // string.
        filter.addAction("usb_permission")
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        // The overload that takes an export flag exists only from Android 13, so older versions
        // use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(usbReceiver, filter)
        }
    }
}
