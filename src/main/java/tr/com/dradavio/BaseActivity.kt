/*
 * Gives activities a shared base that drives a WebView with id webView: menu items build an
 * address by appending a path resource to a base URL resource and load it, and a share button
 * sends the current page address. The share state (postTitle, urlGUI) is only initialised here, so
 * whatever updates it must do so before the share button is pressed. The assoc map and theHosts
 * list stay empty until createAssocArray and createHostsArray are called. Any layout used with
 * this class must contain both webView and floatingShare.
 */
package tr.com.dradavio

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.PopupMenu
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.net.MalformedURLException
import java.util.ArrayList
import java.util.HashMap

@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity() {

    internal var postID: String? = null
    internal var postTitle: String? = null
    internal var webviewURL: String? = null
    /**
     * Always sent as the shared text by shareURL, so "#" is what gets shared if nothing updates
     * it.
     */
    internal var urlGUI = "#"
    /**
     * The constant names, not their ordinals, are the keys stored in assoc.
     */
    enum class divID {
        postid,
        url,
        title
    }

    /**
     * Maps each divID name to a meta property name, for example "title" to "og:title".
     */
    internal var assoc: MutableMap<String, String> = HashMap()
    /**
     * Each call to createHostsArray appends to this list, so calling it twice leaves duplicate
     * hosts.
     */
    internal var theHosts: MutableList<String> = ArrayList()
    internal var ownProtocol = "android"
    internal var mailProtocol = "mailto:";

    /**
     * Returns false both when there is no active network and when the active one is not yet
     * connected.
     */
    protected fun isOnline(): Boolean {
        val cm = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.activeNetworkInfo
        return netInfo != null && netInfo.isConnected
    }

    /**
     * Writes fixed keys, so calling it again overwrites the same three entries instead of adding
     * more.
     */
    protected fun createAssocArray() {
        assoc[divID.postid.name] = "lbi:postid"
        assoc[divID.url.name] = "og:url"
        assoc[divID.title.name] = "og:title"
    }

    protected fun createHostsArray() {
        val url_host = resources.getString(R.string.url_host)
        theHosts.add(url_host)
        val url_host_www = resources.getString(R.string.url_host_www)
        theHosts.add(url_host_www)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        invalidateOptionsMenu()
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The share button listener is attached here, so the button does nothing until the options
     * menu has been created.
     */
    override fun onCreateOptionsMenu(mainmenu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.main_menu, mainmenu)

        val fab = findViewById<FloatingActionButton>(R.id.floatingShare)
        fab.setOnClickListener { shareURL() }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val url_string = resources.getString(R.string.url_string)

        when (item.itemId) {

            //main
            R.id.menu_tum_kategoriler -> {
                val tum_kategoriler = resources.getString(R.string.nav_tum_kategoriler)
                goToURL(url_string + tum_kategoriler)
                return true
            }

            R.id.menu_popUp -> {
                // Looks up the action bar view of this menu item so the popup opens anchored under
                // it.
                val v = findViewById<View>(R.id.menu_popUp)
                showPopupMenu(v, R.menu.popup_menu)
                return true
            }

            //cats
            R.id.menu_yemeicme -> {
                val nav_yemeicme = resources.getString(R.string.nav_yemeicme)
                goToURL(url_string + nav_yemeicme)
                return true
            }
            R.id.menu_turizm -> {
                val nav_turizm = resources.getString(R.string.nav_turizm)
                goToURL(url_string + nav_turizm)
                return true
            }
            R.id.menu_motor -> {
                val nav_motor = resources.getString(R.string.nav_motor)
                goToURL(url_string + nav_motor)
                return true
            }
            R.id.menu_tarim -> {
                val nav_tarim = resources.getString(R.string.nav_tarim)
                goToURL(url_string + nav_tarim)
                return true
            }
            R.id.menu_universite -> {
                val nav_universite = resources.getString(R.string.nav_universite)
                goToURL(url_string + nav_universite)
                return true
            }
            R.id.menu_spor -> {
                val nav_spor = resources.getString(R.string.nav_spor)
                goToURL(url_string + nav_spor)
                return true
            }
            R.id.menu_muzik -> {
                val nav_muzik = resources.getString(R.string.nav_muzik)
                goToURL(url_string + nav_muzik)
                return true
            }
            R.id.menu_diger -> {
                val nav_diger = resources.getString(R.string.nav_diger)
                goToURL(url_string + nav_diger)
                return true
            }

            //reload
            R.id.wvReload -> {
                val webView = findViewById<WebView>(R.id.webView)
                webView.reload()
                return true
            }

            //overflow
            else -> return super.onOptionsItemSelected(item)
        }
    }

    //PopUp Menu
    private fun showPopupMenu(v: View, resID: Int) {
        // This base address is captured once per popup and reused by every item in the click
        // listener below.
        val absURL = resources.getString(R.string.url_string)
        val popup = PopupMenu(this, v)
        val inflater = popup.menuInflater
        inflater.inflate(resID, popup.menu)

        // The caption item is restyled in code by spanning red colour and bold over its whole
        // title, from index 0 to s.length.
        val menu_capt = popup.menu.findItem(R.id.pop_menu_caption)
        val s = SpannableString(resources.getString(R.string.pop_menu_caption))
        s.setSpan(ForegroundColorSpan(Color.RED), 0, s.length, 0)
        s.setSpan(StyleSpan(Typeface.BOLD), 0, s.length, 0)
        menu_capt.title = s

        // The listener returns true for every click, including ids it does not handle, so no click
        // falls through to other handlers.
        popup.setOnMenuItemClickListener { item ->
            when (item?.itemId) {

                // The caption and the "all provinces" item open the same address.
                R.id.pop_menu_caption -> {
                    val sitei_ili = resources.getString(R.string.nav_tum_iller)
                    goToURL(absURL + sitei_ili)
                }

                R.id.pop_istanbul -> {
                    val sitei_istanbul = resources.getString(R.string.nav_istanbul)
                    goToURL(absURL + sitei_istanbul)
                }

                R.id.pop_antalya -> {
                    val sitei_antalya = resources.getString(R.string.nav_antalya)
                    goToURL(absURL + sitei_antalya)
                }

                R.id.pop_izmir -> {
                    val sitei_izmir = resources.getString(R.string.nav_izmir)
                    goToURL(absURL + sitei_izmir)
                }

                R.id.pop_adana -> {
                    val sitei_adana = resources.getString(R.string.nav_adana)
                    goToURL(absURL + sitei_adana)
                }

                R.id.pop_bursa -> {
                    val sitei_bursa = resources.getString(R.string.nav_bursa)
                    goToURL(absURL + sitei_bursa)
                }

                R.id.pop_eskisehir -> {
                    val sitei_eskisehir = resources.getString(R.string.nav_eskisehir)
                    goToURL(absURL + sitei_eskisehir)
                }

                R.id.pop_mugla -> {
                    val sitei_mugla = resources.getString(R.string.nav_mugla)
                    goToURL(absURL + sitei_mugla)
                }

                R.id.pop_tum_iller -> {
                    val sitei_ili = resources.getString(R.string.nav_tum_iller)
                    goToURL(absURL + sitei_ili)
                }
            }
            true
        }

        popup.show()

    }

    //Loads the address in the main web view
    private fun goToURL(url: String) {
        try {
            // The WebView is looked up on each call, so navigation always targets whatever view
            // currently has id webView.
            val webView = findViewById<WebView>(R.id.webView)
            webView.loadUrl(url)
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }

    }

    //Home Screen Page
    private fun goToWebsite(landing_url: String) {
        // CLEAR_TOP reuses an existing MainActivity in the back stack and closes the activities
        // above it, instead of stacking a new copy.
        val goToWebsite = Intent(this, MainActivity::class.java)
        goToWebsite.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val bundle = Bundle()
        // The target activity has to read the address under this exact key.
        bundle.putString("landing_url", landing_url)
        goToWebsite.putExtras(bundle)
        startActivity(goToWebsite)
    }

    fun shareURL() {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        // From API 21 the chooser's target can open as a separate entry in Recents; older versions
        // fall back to starting in a new task.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        } else {
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        Log.d("urlGUI", "" + urlGUI)
        Log.d("postTitle", "" + postTitle)

        // The subject is only added when a title is known; the URL text below is added in every
        // case.
        if (postTitle != null) {
            Log.d("postTitle", "" + postTitle!!)
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, postTitle)
        }

        sendIntent.putExtra(Intent.EXTRA_TEXT, urlGUI)
        // Wrapping the intent in createChooser shows the picker every time, even if the user has
        // picked a default app before.
        startActivity(Intent.createChooser(sendIntent, resources.getString(R.string.cpt_share)))
    }

    /**
     * The View parameter matches the signature an XML onClick attribute needs; the method does not
     * read it.
     */
    fun goToTV(v: View) {
        val url_tv = resources.getString(R.string.url_tv)
        val browserTV = Intent(Intent.ACTION_VIEW, Uri.parse(url_tv))
        startActivity(browserTV)

    }

    //Uygulama yuklu degil ise
    protected fun startNewActivity(context: Context, packageName: String) {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher entry. In that case the code opens the package's store page through a market
        // URI instead.
        var intent: Intent? = context.packageManager.getLaunchIntentForPackage(packageName)
        if (intent == null) {
            intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=$packageName")
        }
        // Added in both branches because the given context may not be an Activity, and starting an
        // activity from a non-Activity context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
