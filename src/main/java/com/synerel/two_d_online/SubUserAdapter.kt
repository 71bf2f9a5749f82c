/*
 * Shows one row per sub-user with a formatted sales summary, and wires each row's buttons to copy,
 * edit and delete actions and to other screens. The largest path is the clipboard import. A dialog
 * is built in code, and it starts a background fetch of the session's closed numbers and closed
 * front digits. Pasted text is parsed, and valid lines can build up over several attempts. The
 * parsed items are then checked against the closed lists before they are sent to KeypadActivity.
 * The dialog's views, the accumulated items and the closed lists live as locals of
 * showClipboardPreview and are passed down to the helper methods as parameters.
 */
package com.synerel.two_d_online

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.synerel.two_d_online.keypad.KeypadActivity

import java.text.DecimalFormat

/**
 * Session and account flags are vars because updateSession can replace them after construction,
 * while isEnduserMode is fixed for the adapter's lifetime and decides what the add button opens.
 */
class SubUserAdapter(
    private val subUserList: List<SubUser>,
    private val onEdit: (SubUser) -> Unit,
    private val onDelete: (SubUser) -> Unit,
    private var sessionId: Int = 0,
    private var sessionName: String = "",
    private var isSessionActive: Boolean = true,  // Session status
    private var isAccountActive: Boolean = true,  // Account status
    private val isEnduserMode: Boolean = false
) : RecyclerView.Adapter<SubUserAdapter.ViewHolder>() {

    /**
     * Only assigns the fields and does not notify the adapter. The click lambdas read these
     * properties when they are clicked, not when they are bound, so rows that are already bound
     * still see the new session and status values.
     */
    fun updateSession(sessionId: Int, sessionName: String, isSessionActive: Boolean, isAccountActive: Boolean) {
        this.sessionId = sessionId
        this.sessionName = sessionName
        this.isSessionActive = isSessionActive
        this.isAccountActive = isAccountActive
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row view itself. Passing
        // parent still lets the layout params in the item layout take effect.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_sub_user, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = subUserList[position]
        // A new formatter is made on every bind. It groups thousands with no decimals, so 1234567
        // becomes "1,234,567" and 1234.6 rounds to "1,235".
        val df = DecimalFormat("#,###")

        holder.tvId.text = "ID NO: ${item.displayId}"
        holder.tvName.text = item.username
        holder.tvCommissionRate.text = "${item.commissionRate}%"
        
        holder.tvTotal.text = df.format(item.totalSales)
        holder.tvCommissionAmt.text = df.format(item.commissionAmount)
        holder.tvNet.text = df.format(item.netAmount)

        // Long click handler - Copy account info to clipboard
        holder.itemView.setOnLongClickListener {
            // trimIndent removes the common leading indentation, so the copied text keeps only its
            // own spacing. The copied block holds the parent user id, the username and the stored
            // password.
            val accountInfo = """
🔐 USER ACCOUNT ( ၀င်ရန် )
━━━━━━━━━━━━━━━━━━━━━
📌 AGENT ID:              ${item.parentUserId}
👤 အကောင့်အမည်:      ${item.username}
🔑 စကား၀ှက်:              ${item.password}
━━━━━━━━━━━━━━━━━━━━━
📱 ဤအကောင့်ဖြင့် 3D USER APP မှာ LOGIN ၀င်ပါ။
            """.trimIndent()
            
            val clipboard = it.context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            val clip = android.content.ClipData.newPlainText("User Account", accountInfo)
            clipboard.setPrimaryClip(clip)
            
            android.widget.Toast.makeText(it.context, "✅ အကောင့်အချက်လက် ကော်ပီယူပြီး", android.widget.Toast.LENGTH_SHORT).show()
            // Returning true marks the long press as handled, so the row takes no further action
            // for it.
            true
        }

        // btnEdit - Show popup with "ပြင်ဆင်မည်" and "ဖျက်မည်" options
        holder.btnEdit.setOnClickListener {
            // The popup is anchored to the tapped edit icon. Its two entries are plain strings
            // with no item ids.
            val popup = android.widget.PopupMenu(it.context, it)
            popup.menu.add("ပြင်ဆင်မည်")
            popup.menu.add("ဖျက်မည်")
            
            // The menu is matched on the title text, so each string in the when branches must stay
            // identical to the string passed to menu.add, or the tap returns false and does
            // nothing.
            popup.setOnMenuItemClickListener { menuItem ->
                when (menuItem.title) {
                    "ပြင်ဆင်မည်" -> {
                        onEdit(item)
                        true
                    }
                    "ဖျက်မည်" -> {
                        onDelete(item)
                        true
                    }
                    else -> false
                }
            }
            popup.show()
        }

        // btnClipboard - Clipboard preview dialog (BLOCKED if account or session is inactive)
        holder.btnClipboard.setOnClickListener {
            // Check if account is active
            if (!isAccountActive) {
                // The account check comes before the session check, so if both are off the user
                // sees only the account message.
                android.widget.Toast.makeText(it.context, "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", android.widget.Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Check if session is active
            if (!isSessionActive) {
                android.widget.Toast.makeText(it.context, "ရောင်းချိန် ပိတ်ထားပါသည် စာရင်းတင်မရပါ", android.widget.Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Passes the adapter position captured when the row was bound. proceedWithCheck later
            // uses it to look up which sub-user receives the imported items.
            showClipboardPreview(it.context, position)
        }

        holder.btnAdd.setOnClickListener {
            // Check if account is active
            if (!isAccountActive) {
                android.widget.Toast.makeText(it.context, "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", android.widget.Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // In end-user mode the row opens the keypad directly and is gated by the session flag.
            // Otherwise the row drills into a nested list, and no session check applies.
            if (isEnduserMode) {
                // KEYPAD MODE with session check
                if (!isSessionActive) {
                    android.widget.Toast.makeText(it.context, "ရောင်းချိန် ပိတ်ထားပါသည် စာရင်းတင်မရပါ", android.widget.Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                val intent = android.content.Intent(it.context, KeypadActivity::class.java).apply {
                    // These extras carry the sub-user, its parent and the current session to the
                    // keypad. proceedWithCheck sends the same keys, plus the parsed items.
                    putExtra("sub_user_id", item.id)
                    putExtra("sub_user_name", item.username)
                    putExtra("parent_user_id", item.parentUserId)
                    putExtra("session_id", sessionId)
                    putExtra("session_name", sessionName)
                }
                it.context.startActivity(intent)
            } else {
                // Admin/User mode - Navigate to SubUserListActivity (No session restriction for navigation)
                val intent = android.content.Intent(it.context, SubUserListActivity::class.java).apply {
                    // The next screen opens in end-user mode with this row as the creator, so its
                    // own adapter takes the keypad branch above.
                    putExtra("enduser_mode", true)
                    putExtra("creator_sub_user_id", item.id)
                    putExtra("creator_sub_user_name", item.username)
                }
                it.context.startActivity(intent)
            }
        }

        // Ganan (Combined Numbers)
        holder.btnGanan.setOnClickListener {
            // Only the sub-user id and name are passed. No session or status flags gate this
            // screen.
            val intent = android.content.Intent(it.context, CombinedNumbersActivity::class.java).apply {
                putExtra("sub_user_id", item.id)
                putExtra("sub_user_name", item.username)
            }
            it.context.startActivity(intent)
        }

        // Baungcha (Vouchers)
        holder.btnBaungcha.setOnClickListener {
            // Gets the same two extras as the combined-numbers screen and has no status checks
            // either.
            val intent = android.content.Intent(it.context, VoucherListActivity::class.java).apply {
                putExtra("sub_user_id", item.id)
                putExtra("sub_user_name", item.username)
            }
            it.context.startActivity(intent)
        }

        // Akway (Summary)
        holder.btnAkway.setOnClickListener {
            val context = it.context
            val intent = android.content.Intent(context, RangeSummaryActivity::class.java).apply {
                putExtra("sub_user_id", item.id)
                putExtra("user_id", item.parentUserId) 
                
                // Get selected date from SharedPreferences
                val prefs = context.getSharedPreferences("UserPrefs", android.content.Context.MODE_PRIVATE)
                // base_date is added only when a date has been saved under SELECTED_DATE.
                // Otherwise the summary screen gets no date extra.
                val savedDate = prefs.getString("SELECTED_DATE", null)
                if (savedDate != null) {
                     putExtra("base_date", savedDate)
                }
            }
            context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int = subUserList.size

    /**
     * Builds the import dialog and the state its buttons share. That state is the list of valid
     * items gathered across Add presses, the two closed lists, and a loading flag with an optional
     * callback to run once loading ends. The fetch begins before the dialog is shown, so the lists
     * may still be empty when the user first presses Add.
     */
    private fun showClipboardPreview(context: android.content.Context, subUserPosition: Int) {
        val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        
        // Create Dialog Layout programmatically
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        
        val mainLayout = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        
        val tvTitle = android.widget.TextView(context).apply {
             text = "Clipboard Preview"
             textSize = 18f
             setTypeface(null, android.graphics.Typeface.BOLD)
             setTextColor(android.graphics.Color.parseColor("#1976D2"))
             setPadding(0, 0, 0, padding / 2)
             // The title view is still added to the layout but takes no space while GONE.
             visibility = android.view.View.GONE // Title is not shown
        }
        
        val tvStatus = android.widget.TextView(context).apply {
            text = "PAST ကိုနှိပ်ပါ"
            textSize = 14f
            setTextColor(android.graphics.Color.BLUE)
            setPadding(0, 0, 0, padding / 2)
        }
        
        // A multi-line EditText lets the user fix rejected lines in place before pressing Add
        // again.
        val etContent = android.widget.EditText(context).apply {
            hint = "Clipboard text will appear here..."
            textSize = 14f
            setTextColor(android.graphics.Color.BLACK)
            setPadding(padding/2, padding/2, padding/2, padding/2)
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(android.graphics.Color.WHITE)
                setStroke(1, android.graphics.Color.GRAY)
                cornerRadius = 8f
            }
            gravity = android.view.Gravity.TOP or android.view.Gravity.START
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 5
        }
        
        val scrollView = android.widget.ScrollView(context).apply {
            isFillViewport = true
            addView(etContent, android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ))
            // The scroll area has a fixed height of 400 dp, so long pasted text scrolls inside the
            // dialog instead of pushing the buttons off screen.
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                (400 * context.resources.displayMetrics.density).toInt()
            )
        }
        
        val buttonContainer = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.END
            // Each of the three buttons has width 0 and weight 1 against a weightSum of 3, so each
            // one takes an equal third of the row.
            weightSum = 3f
            setPadding(0, padding, 0, 0)
        }
        
        val btnCancel = android.widget.Button(context).apply {
            text = "CANCEL"
            layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        
        val btnPast = android.widget.Button(context).apply {
            text = "PAST"
            layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        
        val btnAdd = android.widget.Button(context).apply {
            text = "ထည့်မယ်"
            layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        
        buttonContainer.addView(btnCancel)
        buttonContainer.addView(btnPast)
        buttonContainer.addView(btnAdd)
        
        mainLayout.addView(tvTitle)
        mainLayout.addView(tvStatus)
        mainLayout.addView(scrollView)
        mainLayout.addView(buttonContainer)
        
        // Because the dialog is not cancelable, back and outside taps are ignored. It closes only
        // through CANCEL or after a successful hand-off in proceedWithCheck.
        val dialog = AlertDialog.Builder(context)
            .setView(mainLayout)
            .setCancelable(false)
            .create()

        // This list outlives single Add presses. Valid lines from a mixed parse are kept here
        // while the invalid lines are edited, and a new paste clears it.
        val accumulatedValidItems = mutableListOf<com.synerel.two_d_online.utils.ParsedItem>()
        
        // Fetch closed numbers for blocking logic (Closed + Front Closed)
        val closedNumbers = mutableListOf<String>()
        val frontNumbers = mutableListOf<String>()
        // These two locals are captured by the fetch callback and by the Add listener. A Kotlin
        // closure sees later writes to them, so the Add listener reads whether loading has
        // finished at the moment it is clicked.
        var isLoadingClosed = true
        var onClosedLoaded: (() -> Unit)? = null
        
        // The completion callback runs on the main thread once both requests have ended, whether
        // they succeeded or failed. It then runs any check that an Add press had deferred.
        fetchClosedNumbers(context, sessionId, closedNumbers, frontNumbers) {
            isLoadingClosed = false
            onClosedLoaded?.invoke()
        }
        
        // Button Listeners
        
        btnCancel.setOnClickListener {
            dialog.dismiss()
        }
        
        btnPast.setOnClickListener {
            pasteFromClipboard(clipboard, context, etContent, tvStatus, accumulatedValidItems, it)
        }
        
        // Passes the loading flag's current value and a setter lambda. handleAdd uses the setter
        // to register the pending check as onClosedLoaded instead of running it at once.
        btnAdd.setOnClickListener {
            handleAdd(
                etContent, accumulatedValidItems, tvStatus, context, 
                isLoadingClosed, { onClosedLoaded = it }, closedNumbers, frontNumbers, subUserPosition, dialog, it
            )
        }
        
        dialog.show()
    }

    private fun pasteFromClipboard(
        clipboard: android.content.ClipboardManager,
        context: android.content.Context,
        etContent: android.widget.EditText,
        tvStatus: android.widget.TextView,
        accumulatedValidItems: MutableList<com.synerel.two_d_online.utils.ParsedItem>,
        anchorView: android.view.View
    ) {
        // Reads only the first clip item and coerces it to text. A missing clip or a missing item
        // gives an empty string, which leads to the "no clipboard" status.
        val rawText = clipboard.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString() ?: ""
        
        if (rawText.isNotEmpty()) {
             etContent.setText(rawText)
             etContent.visibility = android.view.View.VISIBLE
             tvStatus.text = "'ထည့်မယ်' ကိုနှိပ်၍ ရှေ့ဆက်ပါ"
             tvStatus.setTextColor(android.graphics.Color.BLUE)
             // A fresh paste replaces the whole input, so valid items kept from an earlier mixed
             // parse are discarded.
             accumulatedValidItems.clear()
        } else {
            tvStatus.text = "Clipboard မရှိပါ"
        }
    }

    /**
     * Parses the edited text and merges it with earlier valid items. On any invalid line it stops
     * and leaves only the bad lines in the editor for correction. When nothing is left to fix, the
     * merged list goes to the closed-number check, which waits for the fetch if it is still
     * running.
     */
    private fun handleAdd(
        etContent: android.widget.EditText,
        accumulatedValidItems: MutableList<com.synerel.two_d_online.utils.ParsedItem>,
        tvStatus: android.widget.TextView,
        context: android.content.Context,
        isLoadingClosed: Boolean,
        whenClosedLoaded: (() -> Unit) -> Unit,
        closedNumbers: MutableList<String>,
        frontNumbers: MutableList<String>,
        subUserPosition: Int,
        dialog: AlertDialog,
        btnAdd: android.view.View
    ) {
        val rawText = etContent.text.toString().trim()
        val combinedItemsRaw = mutableListOf<com.synerel.two_d_online.utils.ParsedItem>()
        
        // Parse current content if present
        if (rawText.isNotBlank()) {
            try {
                // ParsedItem and the parse result's members come from CopyLogic. Here rawItems is
                // what gets stored and sent on, while successfulItems is used only for the
                // emptiness test and the count in the status text.
                val result = com.synerel.two_d_online.utils.CopyLogic.parse(rawText)
                
                if (result.invalidLines.isNotEmpty()) {
                     // Case A: Mixed Content (Valid + Invalid)
                     if (result.successfulItems.isNotEmpty() && result.invalidLines.isNotEmpty()) {
                         
                         // 1. Accumulate valid items
                         accumulatedValidItems.addAll(result.rawItems)
                         
                         // 2. Set remaining invalid lines
                         etContent.setText(result.invalidLines.joinToString("\n"))
                         etContent.visibility = android.view.View.VISIBLE
                         
                         tvStatus.text = "မှန်ကန်သော စာကြောင်းများ(${result.successfulItems.size})ကို သိမ်းဆည်းထားပါသည်။ ကျန်ရှိသော မှားယွင်းစာကြောင်းများကို ပြင်ဆင်ပြီးထည့်ပါ။"
                         tvStatus.setTextColor(android.graphics.Color.BLACK)
                         
                         return
                     }

                     // Case B: All Invalid
                    etContent.setText(result.invalidLines.joinToString("\n"))
                    // All lines are invalid, so nothing is added to the accumulated list. Items
                    // kept earlier stay for a later attempt.
                    etContent.visibility = android.view.View.VISIBLE
                    tvStatus.text = "မှားယွင်းသော စာကြောင်းများကို ပြင်ဆင်ပြီးထည့်ပါ"
                    tvStatus.setTextColor(android.graphics.Color.RED)
                    return
                }
                // Case C: All Valid
                combinedItemsRaw.addAll(accumulatedValidItems)
                // Earlier kept items come first and the newly parsed ones follow, so the final
                // order follows the order in which lines were fixed.
                combinedItemsRaw.addAll(result.rawItems)
                
            } catch (e: Exception) {
                // Any exception from parsing ends the press with its message shown. Nothing is
                // accumulated and the editor text is left unchanged.
                tvStatus.text = "Error: ${e.message}"
                return
            }
        } else {
            // Nothing new to parse; use the previously accumulated items.
            combinedItemsRaw.addAll(accumulatedValidItems)
        }
        
        // Processing Logic
        if (combinedItemsRaw.isEmpty()) {
             // Reached when the editor is blank and nothing was accumulated, or when a parse with
             // no invalid lines produced no items.
             android.widget.Toast.makeText(context, "စာရင်းမရှိပါ", android.widget.Toast.LENGTH_SHORT).show()
             return
        }
        
        // Closed Numbers Check - wait until the closed numbers have loaded if they are still loading
        if (isLoadingClosed) {
            // Each Add press while the fetch is pending replaces onClosedLoaded. Only the most
            // recently registered check runs when loading ends.
            whenClosedLoaded {
                proceedWithCheck(context, combinedItemsRaw, closedNumbers, frontNumbers, subUserPosition, dialog)
            }
        } else {
            proceedWithCheck(context, combinedItemsRaw, closedNumbers, frontNumbers, subUserPosition, dialog)
        }
    }

    /**
     * Runs the closed-number filter. Whatever list it approves is sent to the keypad for the row
     * at subUserPosition, and the import dialog is closed.
     */
    private fun proceedWithCheck(
        context: android.content.Context,
        combinedItemsRaw: MutableList<com.synerel.two_d_online.utils.ParsedItem>,
        closedNumbers: MutableList<String>,
        frontNumbers: MutableList<String>,
        subUserPosition: Int,
        dialog: AlertDialog
    ) {
        checkClosedNumbersAndProceed(context, combinedItemsRaw, closedNumbers, frontNumbers) { finalItems ->
            val bundle = android.os.Bundle().apply {
                 // Wrapping the items in an ArrayList gives putSerializable a Serializable
                 // container. The keypad reads them under IMMEDIATE_ITEMS.
                 putSerializable("IMMEDIATE_ITEMS", ArrayList(finalItems))
            }
            
            // Open the keypad with the parsed items
            val intent = android.content.Intent(context, KeypadActivity::class.java).apply {
                 // The sub-user is looked up from the list by the position saved at bind time, not
                 // from a captured item.
                 val item = subUserList[subUserPosition]
                 putExtra("sub_user_id", item.id)
                 putExtra("sub_user_name", item.username)
                 putExtra("parent_user_id", item.parentUserId)
                 putExtra("session_id", sessionId)
                 putExtra("session_name", sessionName)
                 putExtras(bundle)
            }
            context.startActivity(intent)
            // The import dialog is dismissed only after the keypad has been started. A
            // blocked-number dialog that ends in cancel or copy leaves it open.
            dialog.dismiss()
        }
    }
    
    // Fetch today's closed numbers and closed front digits for the session
    private fun fetchClosedNumbers(context: android.content.Context, sessionId: Int, closedNumbers: MutableList<String>, frontNumbers: MutableList<String>, onComplete: (() -> Unit)? = null) {
        // A single worker thread runs both requests one after the other. Calling shutdown right
        // after execute lets that queued task finish and then releases the thread.
        val executor = java.util.concurrent.Executors.newSingleThreadExecutor()
        val handler = android.os.Handler(android.os.Looper.getMainLooper())
        val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        // The date comes from the device clock in its default time zone, as year-month-day with a
        // four-digit year.
        val currentDate = dateFormat.format(java.util.Date())
        
        // Get admin_id from preferences
        val sharedPref = context.getSharedPreferences("UserPrefs", android.content.Context.MODE_PRIVATE)
        // If no ADMIN_ID has been saved, it reads as 0, and both request URLs are then built
        // without the admin_id parameter.
        val adminId = sharedPref.getInt("ADMIN_ID", 0)
        
        // These flags are changed only inside handler.post blocks, so all reads and writes happen
        // on the main thread.
        var closedFetched = false
        var frontFetched = false
        
        // onComplete runs only once both requests have reported. In the code shown, each flag is
        // set at most once per path, so the callback fires a single time.
        fun checkComplete() {
            if (closedFetched && frontFetched && onComplete != null) {
                onComplete()
            }
        }
        
        executor.execute {
            try {
                // Fetch closed numbers
                val closedUrl = if (adminId > 0) {
                    java.net.URL("${backendUrl("https://api.backend.example/backend/")}get_closed_numbers.php?date=$currentDate&session_id=$sessionId&admin_id=$adminId")
                } else {
                    java.net.URL("${backendUrl("https://api.backend.example/backend/")}get_closed_numbers.php?date=$currentDate&session_id=$sessionId")
                }
                
                val connection = closedUrl.openConnection() as java.net.HttpURLConnection
                connection.requestMethod = "GET"
                // Only the connect timeout is set here, so reading the response uses the
                // connection's default read timeout.
                connection.connectTimeout = 5000
                
                // Any non-200 response still marks the request as done, with its list left empty,
                // so a deferred Add check is not left waiting.
                if (connection.responseCode == java.net.HttpURLConnection.HTTP_OK) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        parseClosedNumbers(response, closedNumbers)
                        closedFetched = true
                        checkComplete()
                    }
                } else {
                    handler.post {
                        closedFetched = true
                        checkComplete()
                    }
                }
                
                // Fetch front numbers
                val frontUrl = if (adminId > 0) {
                    // The front-digit request follows the closed-number request on the same thread
                    // and uses the same date, session and optional admin filter.
                    java.net.URL("${backendUrl("https://api.backend.example/backend/")}get_front_numbers.php?date=$currentDate&session_id=$sessionId&admin_id=$adminId")
                } else {
                    java.net.URL("${backendUrl("https://api.backend.example/backend/")}get_front_numbers.php?date=$currentDate&session_id=$sessionId")
                }
                
                val frontConn = frontUrl.openConnection() as java.net.HttpURLConnection
                frontConn.requestMethod = "GET"
                frontConn.connectTimeout = 5000
                
                if (frontConn.responseCode == java.net.HttpURLConnection.HTTP_OK) {
                    val frontResponse = frontConn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        parseFrontNumbers(frontResponse, frontNumbers)
                        frontFetched = true
                        checkComplete()
                    }
                } else {
                    handler.post {
                        frontFetched = true
                        checkComplete()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    closedFetched = true
                    frontFetched = true
                    checkComplete()
                }
            }
        }
        executor.shutdown()
    }
    
    /**
     * The list is cleared only after the JSON object parses, so malformed JSON leaves the earlier
     * contents untouched. Entries are read only when status equals "success" and a data array
     * exists, and each element must carry a "number" string.
     */
    private fun parseClosedNumbers(jsonString: String, closedNumbers: MutableList<String>) {
        try {
            val jsonObject = org.json.JSONObject(jsonString)
            closedNumbers.clear()
            
            if (jsonObject.has("status") && jsonObject.getString("status") == "success") {
                if (jsonObject.has("data")) {
                    val dataArray = jsonObject.getJSONArray("data")
                    for (i in 0 until dataArray.length()) {
                        val item = dataArray.getJSONObject(i)
                        closedNumbers.add(item.getString("number"))
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * Parses the same shape as parseClosedNumbers but fills the front-digit list. Each entry is
     * expected to be a single leading digit that checkClosedNumbersAndProceed compares with a
     * two-digit number's first character.
     */
    private fun parseFrontNumbers(jsonString: String, frontNumbers: MutableList<String>) {
        try {
            val jsonObject = org.json.JSONObject(jsonString)
            frontNumbers.clear()
            if (jsonObject.has("status") && jsonObject.getString("status") == "success") {
                if (jsonObject.has("data")) {
                    val dataArray = jsonObject.getJSONArray("data")
                    for (i in 0 until dataArray.length()) {
                        val item = dataArray.getJSONObject(i)
                        frontNumbers.add(item.getString("number"))
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * Splits the items into blocked and kept groups. If nothing is blocked, every item passes
     * straight through. Otherwise a non-cancelable dialog lists the blocked numbers and offers
     * either to copy them or to go on with only the kept items, depending on how simple the input
     * was.
     */
    private fun checkClosedNumbersAndProceed(context: android.content.Context, items: List<com.synerel.two_d_online.utils.ParsedItem>, closedNumbers: List<String>, frontNumbers: List<String>, onProceed: (List<com.synerel.two_d_online.utils.ParsedItem>) -> Unit) {
        // 1. Identify blocked items
        val groupedByOriginal = items.groupBy { it.originalText }
        val validKeptItems = mutableListOf<com.synerel.two_d_online.utils.ParsedItem>()
        val blockedItems = mutableListOf<com.synerel.two_d_online.utils.ParsedItem>()
        
        groupedByOriginal.forEach { (_, group) ->
            group.forEach { item ->
                val isClosed = closedNumbers.contains(item.number)
                
                // Also check if this 2D number belongs to a CLOSED FRONT (e.g. if 42 is entered when 40-49 is front-closed -> 4 is in frontNumbers)
                val isFrontClosed = if (!isClosed && item.number.length == 2) {
                    val frontDigit = item.number.substring(0, 1)
                    frontNumbers.contains(frontDigit)
                } else false
                
                if (isClosed || isFrontClosed) {
                    blockedItems.add(item)
                    if (isFrontClosed) {
                        android.util.Log.d("SubUserAdapter", "Front closed number detected: ${item.number} (front digit: ${item.number.substring(0, 1)})")
                    }
                } else {
                    validKeptItems.add(item)
                }
            }
        }
        
        // 2. If no blocked, proceed
        if (blockedItems.isEmpty()) {
            // The original items list is passed on, in the same order it arrived.
            onProceed(items)
            return
        }
        
        // 3. A single simple input whose items are all closed offers COPY;
        // anything else offers to continue without the closed items.
        val isSingleNumberInput = (groupedByOriginal.size == 1 && groupedByOriginal.values.first().size <= 2 && blockedItems.size == groupedByOriginal.values.first().size)

        // Special Check: If it's a r/x/smart input, we MUST show error asking to ignore invalid lines.
        val smartPattern = Regex("[Rr®]|\\(r\\)|အာ|@")
        // Only the source line of the first blocked item is tested for these markers, so a complex
        // line that has no blocked items does not count.
        val hasSmartFeature = smartPattern.containsMatchIn(blockedItems.first().originalText)
        
        val hasKeywords = Regex("ခွေ|ခွေပူး|အကပ်|ထိပ်|နောက်|ဘရိတ်|အပါ|ပါဝါ|ညီ|ကို|ညီကို|အပူး|စုံ|မမ|နက္ခတ်|စုံရှေ့ကပ်|စုံနောက်ကပ်|စုံရှေ့နောက်|မရှေ့ကပ်|မနောက်ကပ်|မရှေ့နောက်").containsMatchIn(blockedItems.first().originalText)
        
        // The COPY path is chosen only when the input was one line that produced at most two
        // items, all of them blocked, and that line has no markers. For example, one line giving
        // 25 and 52 with both closed offers COPY. If only 25 is closed, the blocked count of 1
        // differs from the group size of 2, so the ignore-closed path is used.
        val isComplexInput = hasSmartFeature || hasKeywords

        // Padding makes single-digit numbers sort as two digits, so "5" sorts as "05" and comes
        // before "12". The stored number is not changed.
        val sortedBlockedItems = blockedItems.sortedBy { it.number.padStart(2, '0') }

        val message = StringBuilder()
        // Always show list with quantity
        sortedBlockedItems.forEach { item ->
            message.append("${item.number} = ${item.amount}\n")
        }
        
        val builder = AlertDialog.Builder(context)
            .setTitle("ပိတ်ဂဏန်းများမရပါ")
            .setMessage(message.toString().trim())
            
        // COPY only fills the clipboard. The import dialog stays open, so the user can edit the
        // text and press Add again.
        if (isSingleNumberInput && !isComplexInput) {
            // Case 1: Single Number (or simple multi-number line) -> COPY
            builder.setPositiveButton("COPY") { dialog, _ ->
                // Copy just the numbers, one per line
                val copyText = blockedItems.joinToString("\n") { it.number }
                
                // Only the blocked numbers are copied, one per line in detection order, without
                // their amounts.
                val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                val clip = android.content.ClipData.newPlainText("closed_numbers", copyText)
                clipboard.setPrimaryClip(clip)
                
                 android.widget.Toast.makeText(context, "ကော်ပီယူပြီးပါပြီ", android.widget.Toast.LENGTH_SHORT).show()
                 dialog.dismiss()
            }
            builder.setNegativeButton("ပိတ်မည်") { dialog, _ ->
                dialog.dismiss()
            }
        } else {
            // Case 2: Batch Input -> IGNORE CLOSED
            builder.setPositiveButton("ယူမယ်") { dialog, _ ->
                if (validKeptItems.isNotEmpty()) {
                    // Only the unblocked items go on to the keypad. If every item was blocked, a
                    // toast is shown instead, and the import dialog stays open.
                    onProceed(validKeptItems)
                } else {
                    android.widget.Toast.makeText(context, "စာရင်းမရှိပါ", android.widget.Toast.LENGTH_SHORT).show()
                }
                dialog.dismiss()
            }
            builder.setNegativeButton("မယူပါ") { dialog, _ ->
                dialog.dismiss()
            }
        }
        
        // Non-cancelable, so the user must choose one of the two buttons, and the back key cannot
        // skip the decision.
        builder.setCancelable(false)
        builder.show()
    }

    /**
     * Looks up each child view once per inflated row, so binding only sets text and listeners. The
     * IDs must exist in item_sub_user with matching view types, or the cast in findViewById fails.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvCommissionRate: TextView = view.findViewById(R.id.tvCommissionRate)
        val tvTotal: TextView = view.findViewById(R.id.tvTotal)
        val tvCommissionAmt: TextView = view.findViewById(R.id.tvCommissionAmt)
        val tvNet: TextView = view.findViewById(R.id.tvNet)
        val tvId: TextView = view.findViewById(R.id.tvId)
        val btnEdit: android.widget.ImageView = view.findViewById(R.id.btnEdit)
        val btnClipboard: android.widget.ImageView = view.findViewById(R.id.btnClipboard)
        val btnAdd: android.widget.ImageView = view.findViewById(R.id.btnAdd)
        
        val btnGanan: android.widget.TextView = view.findViewById(R.id.btnGanan)
        val btnBaungcha: android.widget.TextView = view.findViewById(R.id.btnBaungcha)
        val btnAkway: android.widget.TextView = view.findViewById(R.id.btnAkway)
    }
}
