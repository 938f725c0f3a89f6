/*
 * Keeps the driver app's active UI language in a process-wide singleton and turns English UI
 * strings into Hindi through a fixed lookup table. ensure copies the stored choice from the
 * NativeLang preferences into lang the first time it runs. set normalises a new choice, stores it
 * and marks loading done, and isHindi runs ensure before it answers. tr does no loading of its own
 * and reads lang as it stands, so a saved Hindi choice has no effect on tr until ensure, isHindi
 * or set has run in the process. The two volatile fields lang and loaded are the only mutable
 * state, and every caller on any thread shares them.
 */
package com.bradatec.driver.ui

import android.content.Context

/**
 * Hindi / English string table for the native driver screens. English is the
 * source text; Hindi is looked up here. A phrase missing from the table simply
 * stays English, so this can never blank the UI.
 */
object I18n {

    @Volatile var lang: String = "en"
    /**
     * Becomes true once lang holds a real choice, whether ensure read it from preferences or it
     * was passed to set. Nothing here sets it back to false, so later ensure calls skip the
     * preference read. Because set also raises it, an ensure that runs after set keeps the value
     * set chose instead of reloading the older stored one.
     */
    @Volatile private var loaded = false

    // Keys are the exact English strings used in the driver UI. Anything not
    // listed here shows in English. For a key listed twice, the later value wins.
    private val HI: Map<String, String> = mapOf(
        "Ride update" to "राइड अपडेट",
        "Notice" to "सूचना",
        "Message" to "संदेश",
        "Allow what the app needs" to "ऐप को जो चाहिए वो अनुमति दें",
        "Allow everything once now, so the app never stops to ask in the middle of your work." to "अभी एक बार सब अनुमति दे दें, ताकि काम के बीच में ऐप बार-बार न पूछे।",
        "ALLOW ALL" to "सब अनुमति दें",
        "CONTINUE" to "आगे बढ़ें",
        "Not now" to "अभी नहीं",
        "Permissions" to "अनुमतियाँ",
        "Open settings" to "सेटिंग खोलें",
        "Location" to "लोकेशन",
        "To find your pickup point and show the cabs near you." to "आपका पिकअप पॉइंट खोजने और पास की कैब दिखाने के लिए।",
        "Notifications" to "नोटिफ़िकेशन",
        "Ride updates, driver arrived, driver messages." to "राइड अपडेट, ड्राइवर पहुँचा, ड्राइवर के संदेश।",
        "SMS" to "SMS",
        "One check SMS from your SIM proves your mobile number. Nothing else is read." to "आपके SIM से एक जाँच SMS आपका नंबर साबित करता है। और कुछ नहीं पढ़ा जाता।",
        "Camera" to "कैमरा",
        "For your ID and selfie (KYC)." to "आपकी ID और सेल्फ़ी (KYC) के लिए।",
        "Microphone" to "माइक्रोफ़ोन",
        "For voice notes to the driver and the safety audio recording." to "ड्राइवर को वॉइस नोट और सेफ़्टी ऑडियो रिकॉर्डिंग के लिए।",
        "A loud alert when a driver asks to drive your vehicle." to "जब कोई ड्राइवर आपकी गाड़ी चलाना माँगे तो तेज़ अलर्ट।",
        "To photograph your vehicle documents." to "गाड़ी के दस्तावेज़ों की फोटो के लिए।",
        "To get ride requests near you and to show your position to the rider." to "पास की राइड रिक्वेस्ट पाने और राइडर को आपकी जगह दिखाने के लिए।",
        "Ride requests and messages, even when the app is closed." to "ऐप बंद होने पर भी राइड रिक्वेस्ट और संदेश।",
        "For your selfie, taxi plate and documents." to "आपकी सेल्फ़ी, टैक्सी प्लेट और दस्तावेज़ों के लिए।",
        "For voice notes with the rider and the safety audio recording." to "राइडर से वॉइस नोट और सेफ़्टी ऑडियो रिकॉर्डिंग के लिए।",
        "Display over other apps" to "दूसरे ऐप के ऊपर दिखाएँ",
        "So the floating button and the ride request card show while you use other apps." to "ताकि दूसरे ऐप चलाते समय भी फ़्लोटिंग बटन और राइड कार्ड दिखे।",
        "Run in the background" to "बैकग्राउंड में चलाएँ",
        "So ride requests are not missed when the screen is off." to "ताकि स्क्रीन बंद होने पर भी राइड रिक्वेस्ट न छूटे।",
        "Full screen ride requests" to "फुल स्क्रीन राइड रिक्वेस्ट",
        "So a ride request opens on the lock screen." to "ताकि राइड रिक्वेस्ट लॉक स्क्रीन पर खुले।",
        "Some permissions are still off, so some parts of the app may not work. Open the phone settings to allow them?" to "कुछ अनुमतियाँ अभी बंद हैं, इसलिए ऐप के कुछ हिस्से काम नहीं करेंगे। उन्हें चालू करने के लिए फ़ोन की सेटिंग खोलें?",
        "You are online" to "आप ऑनलाइन हैं",
        "You are offline" to "आप ऑफलाइन हैं",
        "Waiting for ride requests. Tap the button to go offline." to "राइड रिक्वेस्ट का इंतज़ार है। ऑफलाइन होने के लिए बटन दबाएँ।",
        "Tap the button to start getting ride requests." to "राइड रिक्वेस्ट पाने के लिए बटन दबाएँ।",
        "67 PARTNER" to "67 पार्टनर",
        "Rating" to "रेटिंग",
        "Plan days" to "प्लान के दिन",
        "days left" to "दिन बचे",
        "Recharge plan" to "रिचार्ज प्लान",
        "Tax wallet" to "टैक्स वॉलेट",
        "Wallet" to "वॉलेट",
        "Trips" to "ट्रिप्स",
        "Performance" to "परफॉर्मेंस",
        "Per-km rate" to "प्रति किमी रेट",
        "Support" to "सपोर्ट",
        "Profile" to "प्रोफ़ाइल",
        "Home" to "होम",
        "Set per-km rate" to "प्रति किमी रेट तय करें",
        "My trips" to "मेरी ट्रिप्स",
        "Notifications" to "सूचनाएँ",
        "Wallet & plans" to "वॉलेट और प्लान",
        "My profile" to "मेरी प्रोफ़ाइल",
        "Police SOS (100)" to "पुलिस SOS (100)",
        "My documents" to "मेरे दस्तावेज़",
        "Log out" to "लॉग आउट",
        "Refresh" to "रीफ़्रेश",
        "Language" to "भाषा",
        "Language: English / हिन्दी" to "भाषा: हिन्दी / English",
        "Log out of 67 Partner?" to "67 पार्टनर से लॉग आउट करें?",
        "LOG OUT" to "लॉग आउट",
        "Location permission is needed to receive rides." to "राइड पाने के लिए लोकेशन की अनुमति ज़रूरी है।",
        "A ride is going on. You cannot go offline now." to "राइड चल रही है। अभी ऑफलाइन नहीं हो सकते।",
        "Could not change your duty. Please try again." to "ड्यूटी नहीं बदल सकी। फिर कोशिश करें।",
        "Could not change your duty." to "ड्यूटी नहीं बदल सकी।",
        "No internet. Please try again." to "इंटरनेट नहीं है। फिर कोशिश करें।",
        "Verification needed." to "वेरिफिकेशन ज़रूरी है।",
        "Allow \"Display over other apps\" so the floating button works. Tap here." to "फ्लोटिंग बटन चलाने के लिए \"Display over other apps\" की अनुमति दें। यहाँ दबाएँ।",
        "Set battery to \"No restrictions\" so rides are not missed. Tap here." to "राइड न छूटें, इसलिए बैटरी \"No restrictions\" करें। यहाँ दबाएँ।",
        "67 Partner  •  native home" to "67 पार्टनर",
        "NEW RIDE REQUEST" to "नई राइड रिक्वेस्ट",
        "ACCEPT" to "स्वीकार करें",
        "DECLINE" to "मना करें",
        "Accepting..." to "स्वीकार हो रही है...",
        "This ride is not available now." to "यह राइड अब उपलब्ध नहीं है।",
        "Pickup point" to "पिकअप",
        "Drop" to "ड्रॉप",
        "Drive on your terms. Keep every rupee." to "अपनी शर्तों पर चलाएँ। हर रुपया आपका।",
        "Log in" to "लॉग इन",
        "Vehicle number, e.g. RJ14TE9054" to "गाड़ी नंबर, जैसे RJ14TE9054",
        "Mobile number (10 digits)" to "मोबाइल नंबर (10 अंक)",
        "VERIFY NUMBER & LOG IN" to "नंबर वेरिफाई करें और लॉग इन करें",
        "We send one normal SMS from your SIM to prove this is your number. No password, no OTP to type. Charges may apply." to "यह आपका ही नंबर है, यह साबित करने के लिए आपकी SIM से एक सामान्य SMS भेजा जाता है। न पासवर्ड, न OTP। SMS शुल्क लग सकता है।",
        "New driver? Sign up" to "नए ड्राइवर? साइन अप करें",
        "Enter your vehicle number." to "अपनी गाड़ी का नंबर डालें।",
        "Enter a correct 10 digit mobile number." to "सही 10 अंक का मोबाइल नंबर डालें।",
        "Number verified. Logging in..." to "नंबर वेरिफाई हो गया। लॉग इन हो रहा है...",
        "Login failed." to "लॉग इन नहीं हुआ।",
        "Login failed. Try again." to "लॉग इन नहीं हुआ। फिर कोशिश करें।",
        "No internet. Try again." to "इंटरनेट नहीं है। फिर कोशिश करें।",
        "Owner did not approve. Try again." to "मालिक ने मंज़ूरी नहीं दी। फिर कोशिश करें।",
        "Could not connect. Try again." to "कनेक्ट नहीं हो सका। फिर कोशिश करें।",
        "Become a partner" to "पार्टनर बनें",
        "Zero commission. Riders pay you directly. Go online whenever you want." to "ज़ीरो कमीशन। राइडर सीधे आपको पैसे देते हैं। जब चाहें ऑनलाइन हों।",
        "Full name" to "पूरा नाम",
        "Referral code (optional)" to "रेफ़रल कोड (वैकल्पिक)",
        "Your receiving UPI ID, e.g. name@upi (optional)" to "पैसे पाने की UPI ID, जैसे name@upi (वैकल्पिक)",
        "I accept the " to "मैं स्वीकार करता/करती हूँ: ",
        "Terms & Conditions" to "नियम और शर्तें",
        "VERIFY NUMBER & CREATE ACCOUNT" to "नंबर वेरिफाई करें और खाता बनाएँ",
        "One normal SMS is sent from your SIM to prove your number. Next you upload your documents." to "आपका नंबर साबित करने के लिए आपकी SIM से एक सामान्य SMS भेजा जाता है। इसके बाद दस्तावेज़ अपलोड करने होंगे।",
        "Enter your full name." to "अपना पूरा नाम डालें।",
        "Please accept the Terms & Conditions." to "कृपया नियम और शर्तें स्वीकार करें।",
        "Number verified. Creating your account..." to "नंबर वेरिफाई हो गया। खाता बन रहा है...",
        "Sign up failed." to "साइन अप नहीं हुआ।",
        "Checking..." to "जाँच हो रही है...",
        "This is not available right now." to "यह अभी उपलब्ध नहीं है।",
        "SMS permission is needed to prove your number. Allow it and try again." to "नंबर साबित करने के लिए SMS की अनुमति चाहिए। अनुमति दें और फिर कोशिश करें।",
        "this SIM" to "इस SIM",
        "Cancelled." to "रद्द किया।",
        "Sending the check SMS..." to "जाँच वाला SMS भेजा जा रहा है...",
        "Could not start the check." to "जाँच शुरू नहीं हो सकी।",
        "No network on this SIM. Check signal / airplane mode, or choose the other SIM." to "इस SIM में नेटवर्क नहीं है। सिग्नल/एयरप्लेन मोड देखें, या दूसरी SIM चुनें।",
        "SMS permission is needed." to "SMS की अनुमति चाहिए।",
        "Could not send the SMS. Try again." to "SMS नहीं भेजा जा सका। फिर कोशिश करें।",
        "Waiting for the server to see your SMS..." to "सर्वर के आपका SMS देखने का इंतज़ार...",
        "The check expired. Try again." to "जाँच का समय निकल गया। फिर कोशिश करें।",
        "OK" to "ठीक है",
        "The rider wants to change the drop." to "राइडर ड्रॉप बदलना चाहता है।",
        "New drop" to "नया ड्रॉप",
        "Km already driven" to "चले हुए km",
        "Road left" to "बचा रास्ता",
        "New total" to "नया कुल",
        "Fare" to "किराया",
        "AGREE" to "मंज़ूर",
        "Change the drop?" to "ड्रॉप बदलें?",
        "Waiting for the rider" to "राइडर का इंतज़ार",
        "The first pickup charge stays. Traffic and peak-hour rules are applied again." to "पहला पिकअप चार्ज वही रहेगा। ट्रैफ़िक और पीक-आवर नियम फिर से लगेंगे।",
        "Drop changed" to "ड्रॉप बदला",
        "Do you want to log out?" to "क्या आप लॉग आउट करना चाहते हैं?",
        "A new version of the app is available. Download it now, or do it later." to "ऐप का नया वर्ज़न आ गया है। अभी डाउनलोड कर लें, या बाद में कर लें।",
        "New version" to "नया वर्ज़न",
        "New version available" to "नया वर्ज़न उपलब्ध",
        "Download now" to "अभी डाउनलोड करें",
        "Later" to "बाद में",
        "Update now" to "अभी अपडेट करें",
        "Update needed" to "अपडेट ज़रूरी है",
        "Close app" to "ऐप बंद करें",
        "Far pickup" to "दूर का पिकअप",
        "The rider is farther than the usual 3 km." to "राइडर सामान्य 3 किमी से ज़्यादा दूर है।",
        "Talk to the rider properly and confirm with him. Only then go to pick him up." to "राइडर से अच्छे से बात करके पक्का करें, तभी उसे लेने जाएँ।",
        "If you are not paid, 67 Cabs is not responsible." to "आपको भुगतान नहीं मिला तो हमारी कोई ज़िम्मेदारी नहीं होगी।",
        "Confirm" to "पक्का करें",
        "Cancel ride" to "राइड रद्द करें",
        "Trip" to "ट्रिप",
        "Pickup" to "पिकअप",
        "Allow updates" to "अपडेट की अनुमति",
        "To update inside the app, allow this app to install updates: turn the switch on in the next screen, then come back." to "ऐप के अंदर ही अपडेट करने के लिए इस ऐप को अपडेट इंस्टॉल करने की अनुमति दें: अगली स्क्रीन में स्विच चालू करें, फिर वापस आएँ।",
        "Updating the app" to "ऐप अपडेट हो रहा है",
        "Downloading the new version..." to "नया वर्ज़न डाउनलोड हो रहा है...",
        "Opening the installer... tap Update." to "इंस्टॉलर खुल रहा है... 'Update' दबाएँ।",
        "Download failed. Check the internet and try again." to "डाउनलोड नहीं हुआ। इंटरनेट देखकर फिर कोशिश करें।",
        "The update could not be installed." to "अपडेट इंस्टॉल नहीं हो सका।",
        "The update was cancelled." to "अपडेट रद्द हो गया।",
        "App updated" to "ऐप अपडेट हो गया",
        "Tap to open the new version." to "नया वर्ज़न खोलने के लिए दबाएँ।",
        "Cancel" to "रद्द करें",
        "Press back once more to minimise the app" to "ऐप को छोटा करने के लिए एक बार फिर Back दबाएँ",
        "Back" to "वापस",
        "Share" to "शेयर करें",
        "Send" to "भेजें",
        "YES" to "हाँ",
        "NO" to "नहीं",
        "PAY" to "भुगतान करें",
        "DELETE" to "हटाएँ",
        "Terms & Conditions" to "नियम और शर्तें",
        "The terms could not be loaded. Check your internet and open this again." to "नियम लोड नहीं हो सके। इंटरनेट देखें और फिर खोलें।",
        "Customer" to "ग्राहक",
        "Pickup location" to "पिकअप की जगह",
        "Drop location" to "ड्रॉप की जगह",
        "PICKUP" to "पिकअप",
        "DROP" to "ड्रॉप",
        "Driving to pickup" to "पिकअप की ओर",
        "Arrived at pickup" to "पिकअप पर पहुँचे",
        "Trip ongoing" to "ट्रिप चल रही है",
        "Collect fare" to "किराया लें",
        "Loading" to "लोड हो रहा है",
        "I HAVE ARRIVED" to "मैं पहुँच गया",
        "START TRIP" to "ट्रिप शुरू करें",
        "COMPLETE TRIP" to "ट्रिप पूरी करें",
        "PAYMENT RECEIVED" to "भुगतान मिल गया",
        "Rider OTP (4 digits)" to "राइडर का OTP (4 अंक)",
        "📞 Call" to "📞 कॉल",
        "🧭 Navigate" to "🧭 नेविगेट",
        "Cancel ride" to "राइड रद्द करें",
        "End trip early" to "ट्रिप जल्दी खत्म करें",
        "💬 Chat" to "💬 चैट",
        "Message" to "संदेश",
        "Driver" to "ड्राइवर",
        "Invalid OTP" to "गलत OTP",
        "Rider has sent the OTP. Tap Start." to "राइडर ने OTP भेज दिया। शुरू दबाएँ।",
        "Early drop: fare updated" to "जल्दी ड्रॉप: किराया बदला",
        "Ride cancelled" to "राइड रद्द हो गई",
        "Something went wrong" to "कुछ गड़बड़ हुई",
        "Live connection failed. Check your internet." to "लाइव कनेक्शन नहीं हुआ। इंटरनेट देखें।",
        "🎤 Voice note (play it in the web app)" to "🎤 वॉइस नोट (अभी सिर्फ़ वेब में चलता है)",
        "Connecting... try again in a moment" to "कनेक्ट हो रहा है... थोड़ी देर में फिर दबाएँ",
        "Please enter the 4-digit OTP." to "4 अंक का OTP डालें।",
        "Have you arrived at the drop location?" to "क्या आप ड्रॉप की जगह पहुँच गए?",
        "Have you received the full cash/payment from the rider?" to "क्या आपको राइडर से पूरा कैश/भुगतान मिल गया?",
        "Rider not responding / no show" to "राइडर जवाब नहीं दे रहा / आया नहीं",
        "Customer refused the ride" to "ग्राहक ने राइड से मना किया",
        "Personal emergency" to "निजी आपात स्थिति",
        "Vehicle breakdown" to "गाड़ी खराब हो गई",
        "Cancel this ride?" to "यह राइड रद्द करें?",
        "Are you sure you want to cancel this ride?" to "क्या आप सच में यह राइड रद्द करना चाहते हैं?",
        "YES, CANCEL" to "हाँ, रद्द करें",
        "Rider asked to stop (needs rider's OTP)" to "राइडर ने रुकने को कहा (राइडर का OTP चाहिए)",
        "Vehicle breakdown / puncture" to "गाड़ी खराब / पंक्चर",
        "Driver personal emergency" to "ड्राइवर की निजी आपात स्थिति",
        "Rider misbehaviour / safety issue (cancel ride)" to "राइडर का बुरा बर्ताव / सुरक्षा का मामला (राइड रद्द)",
        "End trip early" to "ट्रिप जल्दी खत्म करें",
        "4-digit OTP from rider" to "राइडर से 4 अंक का OTP",
        "Early drop OTP" to "जल्दी ड्रॉप का OTP",
        "END TRIP" to "ट्रिप खत्म करें",
        "Please enter the 4-digit OTP from rider." to "राइडर से मिला 4 अंक का OTP डालें।",
        "End ride immediately? Fare will be reduced." to "राइड अभी खत्म करें? किराया कम होगा।",
        "END RIDE" to "राइड खत्म करें",
        "Cancel this ride for a safety issue?" to "सुरक्षा के कारण यह राइड रद्द करें?",
        "Fare collected. You are online." to "किराया मिल गया। आप ऑनलाइन हैं।",
        "No location for navigation" to "नेविगेशन के लिए लोकेशन नहीं है",
        "Collect ₹" to "₹",
        "No internet. Retrying..." to "इंटरनेट नहीं है। फिर कोशिश हो रही है...",
        "Govt tax wallet" to "सरकारी टैक्स वॉलेट",
        "Plan days left" to "प्लान के बचे दिन",
        "Free rides" to "फ्री राइड",
        "Add to tax wallet" to "टैक्स वॉलेट में जोड़ें",
        "Coupon (optional)" to "कूपन (वैकल्पिक)",
        "Coupon code" to "कूपन कोड",
        "Type the code, then choose a plan below." to "कोड डालें, फिर नीचे प्लान चुनें।",
        "Duty pass plans" to "ड्यूटी पास प्लान",
        "No plans available right now." to "अभी कोई प्लान उपलब्ध नहीं है।",
        "Buy this plan" to "यह प्लान लें",
        "Recharge bills" to "रिचार्ज के बिल",
        "No bills yet." to "अभी कोई बिल नहीं।",
        "This coupon cannot be used." to "यह कूपन इस्तेमाल नहीं हो सकता।",
        "Free pass activated." to "फ्री पास चालू हो गया।",
        "Could not activate the pass." to "पास चालू नहीं हो सका।",
        "Starting payment..." to "भुगतान शुरू हो रहा है...",
        "Online payment is not available right now." to "ऑनलाइन भुगतान अभी उपलब्ध नहीं है।",
        "Could not start the payment." to "भुगतान शुरू नहीं हो सका।",
        "Checking your payment..." to "आपका भुगतान जाँचा जा रहा है...",
        "We have not received the payment yet. If money was deducted it will be added automatically within a few minutes." to "भुगतान अभी नहीं मिला। पैसा कटा हो तो कुछ मिनट में अपने-आप जुड़ जाएगा।",
        "Payment received." to "भुगतान मिल गया।",
        "Voice note" to "वॉइस नोट",
        "No busy areas right now" to "अभी कोई ज़्यादा माँग वाला इलाका नहीं",
        "Busy areas shown on the map" to "ज़्यादा माँग वाले इलाके नक्शे पर दिख रहे हैं",
        "High demand" to "ज़्यादा माँग",
        "Busy" to "व्यस्त",
        "Quiet" to "शांत",
        "Emergency (112)" to "आपातकाल (112)",
        "Close" to "बंद करें",
        "Tell the vehicle owner this code" to "वाहन मालिक को यह कोड बताएँ",
        "The owner opens the vehicle app, finds your login request and types this code." to "मालिक वाहन ऐप खोलकर आपकी login रिक्वेस्ट देखता है और यह कोड डालता है।",
        "Waiting for the vehicle owner to approve..." to "वाहन मालिक की मंज़ूरी का इंतज़ार...",
        "WAITING FOR OWNER..." to "मालिक की मंज़ूरी का इंतज़ार...",
        "Delete your account?" to "अपना खाता हटाएँ?",
        "● ONLINE   ⏻" to "● ऑनलाइन   ⏻",
        "Looking for ride requests..." to "राइड रिक्वेस्ट की तलाश...",
        "Recharge now" to "अभी रिचार्ज करें",
        "● ONLINE" to "● ऑनलाइन",
        "GO OFFLINE" to "ऑफलाइन हों",
        "Slide to go offline" to "ऑफ़लाइन होने के लिए स्लाइड करें",
        "Recharge plans" to "रिचार्ज प्लान",
        "Go-To (home)" to "गो-टू (घर)",
        "Delete my account" to "मेरा अकाउंट डिलीट करें",
        "Towards home" to "घर की तरफ़",
        "Home" to "घर",
        "Not set yet" to "अभी सेट नहीं",
        "Turn Go-To ON" to "गो-टू चालू करें",
        "Turn Go-To OFF" to "गो-टू बंद करें",
        "Use my current location as home" to "मेरी अभी की लोकेशन को घर बनाएँ",
        "Search an address" to "पता खोजें",
        "Remove home" to "घर हटाएँ",
        "New rate" to "नया रेट",
        "SOS" to "SOS",
        "Call 112" to "112 पर कॉल करें",
        "Emergency number" to "इमरजेंसी नंबर",
        "Family numbers (up to 4)" to "परिवार के नंबर (4 तक)",
        "Save numbers" to "नंबर सेव करें",
        "SEND emergency message" to "इमरजेंसी मैसेज भेजें",
        "Refer & Earn" to "रेफ़र करें और कमाएँ",
        "Choose a plan" to "प्लान चुनें",
        "Selected plan" to "चुना हुआ प्लान",
        "Buy this plan" to "यह प्लान खरीदें",
        "Choose an amount" to "रकम चुनें",
        "Phone number" to "फ़ोन नंबर",
        "Personal" to "निजी",
        "Vehicle" to "गाड़ी",
        "Quick links" to "जल्दी खोलें",
        "Activity" to "गतिविधि",
        "EARNINGS" to "कमाई",
        "HELP & SAFETY" to "मदद और सुरक्षा",
        "PREFERENCES" to "पसंद",
        "LANGUAGE" to "भाषा",
        "Rating" to "रेटिंग",
        "Tax wallet" to "टैक्स वॉलेट",
        "My profile" to "मेरी प्रोफ़ाइल",
        "My documents" to "मेरे दस्तावेज़",
        "Verification" to "वेरिफ़िकेशन",
        "Notices" to "सूचनाएँ",
        "Terms & Conditions" to "नियम और शर्तें",
        "Tap to go online" to "ऑनलाइन होने के लिए दबाएँ",
        "Close menu" to "मेन्यू बंद करें",
        "67 Partner Driver" to "67 पार्टनर ड्राइवर",
        "Ride request sound" to "राइड रिक्वेस्ट की आवाज़",
        "MONEY" to "पैसे",
        "WORK" to "काम",
        "ACCOUNT" to "खाता",
        "SETTINGS" to "सेटिंग्स",
        "THEME" to "थीम",
        "☀  Light" to "☀  लाइट",
        "🌙  Dark" to "🌙  डार्क",
        "📱  Device" to "📱  डिवाइस",
        "Device: follows the light / dark setting of your phone." to "डिवाइस: आपके फ़ोन की लाइट / डार्क सेटिंग के अनुसार।",
        "🔊  Ride request sound" to "🔊  राइड रिक्वेस्ट की आवाज़",
        "🚪  Log out" to "🚪  लॉग आउट",
        "Hold to talk" to "बोलने के लिए दबाए रखें",
        "Recording... release to send" to "रिकॉर्ड हो रहा है... भेजने के लिए छोड़ें",
        "Could not start the microphone." to "माइक शुरू नहीं हो सका।",
        "Could not play this voice note." to "यह वॉइस नोट चल नहीं सका।",
        "Microphone permission is needed." to "माइक की अनुमति चाहिए।",
        "🎙 Record audio" to "🎙 आवाज़ रिकॉर्ड करें",
        "⏹ Stop and save" to "⏹ रोकें और सेव करें",
        "Safety audio saved in your phone storage." to "सुरक्षा की आवाज़ आपके फ़ोन में सेव हो गई।",
        "Could not save the audio." to "आवाज़ सेव नहीं हो सकी।",
        "Pay by UPI" to "UPI से भुगतान",
        "Pay with UPI app and UTR" to "UPI ऐप से भुगतान करें और UTR दें",
        "Pay tax wallet by UPI app and UTR instead" to "टैक्स वॉलेट UPI ऐप से भरें और UTR दें",
        "Open UPI app" to "UPI ऐप खोलें",
        "No UPI app found." to "कोई UPI ऐप नहीं मिला।",
        "After paying, type the 12 digit UTR / UPI reference number from your UPI app." to "भुगतान के बाद अपने UPI ऐप से 12 अंक का UTR / UPI रेफ़रेंस नंबर डालें।",
        "UTR number (12 digits)" to "UTR नंबर (12 अंक)",
        "I have paid, send for approval" to "मैंने भुगतान कर दिया, मंज़ूरी के लिए भेजें",
        "The UTR must be 12 digits." to "UTR 12 अंक का होना चाहिए।",
        "Sent. The admin will check it." to "भेज दिया। एडमिन जाँचेगा।",
        "Could not send. Try again." to "भेजा नहीं जा सका। फिर कोशिश करें।",
        "This plan is free with the coupon. Use Buy this plan." to "यह प्लान कूपन से मुफ़्त है। \"यह प्लान खरीदें\" दबाएँ।",
        "Coupon selected. Now choose a plan." to "कूपन चुन लिया। अब प्लान चुनें।",
        "Invoice" to "बिल",
        "Download PDF" to "PDF डाउनलोड करें",
        "Open invoice / download PDF" to "बिल खोलें / PDF डाउनलोड करें",
        "Could not load the invoice." to "बिल लोड नहीं हो सका।",
        "Could not make the PDF." to "PDF नहीं बन सकी।",
        "Referral QR code" to "रेफ़रल QR कोड",
        "Show it to a driver or a rider. When they sign up with it, you get your reward." to "इसे किसी ड्राइवर या राइडर को दिखाएँ। जब वे इससे साइन अप करेंगे, आपको इनाम मिलेगा।",
        "For drivers" to "ड्राइवरों के लिए",
        "For riders" to "राइडरों के लिए",
        "Claim tax wallet refund" to "टैक्स वॉलेट का रिफ़ंड माँगें",
        "Claim a refund of your tax wallet balance?" to "क्या आप टैक्स वॉलेट की बची रकम का रिफ़ंड माँगना चाहते हैं?",
        "Refund requested." to "रिफ़ंड माँग लिया गया।",
        "Could not request the refund." to "रिफ़ंड की माँग नहीं हो सकी।",
        "Your plan has ended or a check is missing. Recharge or verify to go online." to "आपका प्लान खत्म हो गया है या कोई जाँच बाकी है। ऑनलाइन होने के लिए रिचार्ज या वेरिफाई करें।",
        "You were put offline. Open Wallet or Verification." to "आपको ऑफलाइन कर दिया गया। वॉलेट या वेरिफिकेशन खोलें।",
        "Please log in again." to "कृपया फिर से लॉग इन करें।",
        "You were logged out because this account was opened on another phone." to "यह खाता दूसरे फ़ोन पर खुला, इसलिए आपको लॉग आउट कर दिया गया।",
        "Profile not found" to "प्रोफ़ाइल नहीं मिली",
        "Partner" to "पार्टनर",
        "Phone" to "फ़ोन",
        "Cab type" to "कैब का प्रकार",
        "UPI ID" to "UPI ID",
        "Account status" to "खाते की स्थिति",
        "Referral code" to "रेफ़रल कोड",
        "Share my referral code" to "मेरा रेफ़रल कोड शेयर करें",
        "Delete my account" to "मेरा खाता हटाएँ",
        "Delete your account?" to "अपना खाता हटाएँ?",
        "This removes your partner account. You cannot do this during a ride or with money left in the tax wallet." to "इससे आपका पार्टनर खाता हट जाएगा। राइड के दौरान या टैक्स वॉलेट में पैसा बचा हो तो यह नहीं हो सकता।",
        "Could not delete the account." to "खाता नहीं हटा सके।",
        "Write your message" to "अपना संदेश लिखें",
        "No messages yet. Write to us below." to "अभी कोई संदेश नहीं। नीचे हमें लिखें।",
        "You" to "आप",
        "Message cannot be empty." to "संदेश खाली नहीं हो सकता।",
        "Sent" to "भेज दिया",
        "Could not send. Try again." to "भेजा नहीं जा सका। फिर कोशिश करें।",
        "Accepted" to "स्वीकार",
        "Declined" to "मना किया",
        "Cancelled after accept" to "स्वीकार के बाद रद्द",
        "Keep your accept rate high and cancel rarely. Good partners get more rides." to "स्वीकार दर ऊँची रखें और कम रद्द करें। अच्छे पार्टनर को ज़्यादा राइड मिलती हैं।",
        "My per-km rate" to "मेरा प्रति किमी रेट",
        "Current rate" to "मौजूदा रेट",
        "New rate, ₹ per km" to "नया रेट, ₹ प्रति किमी",
        "Apply this rate" to "यह रेट लागू करें",
        "Enter a number." to "संख्या डालें।",
        "Could not change the rate." to "रेट नहीं बदल सका।",
        "Trips history will appear after the next server update." to "ट्रिप्स का इतिहास अगले सर्वर अपडेट के बाद दिखेगा।",
        "No trips yet." to "अभी कोई ट्रिप नहीं।",
        "Cancelled" to "रद्द",
        "No notices yet." to "अभी कोई सूचना नहीं।",
        "Please log in first" to "पहले लॉग इन करें",
        "No internet or server problem. Try again." to "इंटरनेट या सर्वर की दिक्कत। फिर कोशिश करें।",
        "Your documents" to "आपके दस्तावेज़",
        "Extra document" to "अतिरिक्त दस्तावेज़",
        "Documents" to "दस्तावेज़",
        "1. Live selfie (camera only)" to "1. लाइव सेल्फ़ी (सिर्फ़ कैमरा)",
        "2. Driving licence (front)" to "2. ड्राइविंग लाइसेंस (आगे)",
        "3. Driving licence (back)" to "3. ड्राइविंग लाइसेंस (पीछे)",
        "4. Govt ID (front)" to "4. सरकारी ID (आगे)",
        "5. Govt ID (back)" to "5. सरकारी ID (पीछे)",
        "6. Additional document (optional)" to "6. अतिरिक्त दस्तावेज़ (वैकल्पिक)",
        "Driver not found. Log in again." to "ड्राइवर नहीं मिला। फिर लॉग इन करें।",
        "Replace a photo only if it changed. New photos go to the admin for verification again." to "फ़ोटो तभी बदलें जब वह बदली हो। नई फ़ोटो फिर से एडमिन की जाँच में जाती हैं।",
        "Accepted: Voter ID card or Driving licence" to "मान्य: वोटर ID कार्ड या ड्राइविंग लाइसेंस",
        "Aadhaar is not accepted" to "आधार मान्य नहीं है",
        "Save & send to admin" to "सेव करें और एडमिन को भेजें",
        "Submit documents" to "दस्तावेज़ जमा करें",
        "Required" to "ज़रूरी",
        "Optional" to "वैकल्पिक",
        "Camera" to "कैमरा",
        "Gallery" to "गैलरी",
        "Uploaded" to "अपलोड हो गया",
        "Could not open the camera." to "कैमरा नहीं खुल सका।",
        "Choose a photo" to "फ़ोटो चुनें",
        "No gallery app found." to "गैलरी ऐप नहीं मिला।",
        "Camera permission is needed." to "कैमरे की अनुमति चाहिए।",
        "Could not read the photo. Try again." to "फ़ोटो पढ़ी नहीं जा सकी। फिर कोशिश करें।",
        "Photo ready" to "फ़ोटो तैयार",
        "Add the selfie, licence (front and back) and ID (front and back)." to "सेल्फ़ी, लाइसेंस (आगे-पीछे) और ID (आगे-पीछे) जोड़ें।",
        "Choose at least one new photo." to "कम से कम एक नई फ़ोटो चुनें।",
        "Uploading..." to "अपलोड हो रहा है...",
        "Documents sent. The admin will verify them." to "दस्तावेज़ भेज दिए। एडमिन जाँच करेगा।",
        "Documents submitted. After the admin approves them you can log in." to "दस्तावेज़ जमा हो गए। एडमिन के मंज़ूर करने के बाद आप लॉग इन कर सकेंगे।",
        "Upload failed. Try again." to "अपलोड नहीं हुआ। फिर कोशिश करें।",
        "Verification" to "वेरिफिकेशन",
        "1. Live selfie" to "1. लाइव सेल्फ़ी",
        "Take a clear selfie in good light. It is matched with your signup photo." to "अच्छी रोशनी में साफ़ सेल्फ़ी लें। यह आपकी साइन अप वाली फ़ोटो से मिलाई जाती है।",
        "Take selfie" to "सेल्फ़ी लें",
        "Verify selfie" to "सेल्फ़ी वेरिफाई करें",
        "2. Number plate" to "2. नंबर प्लेट",
        "Type the plate number of your assigned vehicle and photograph the plate. An admin approves it." to "अपनी गाड़ी का प्लेट नंबर लिखें और प्लेट की फ़ोटो लें। एडमिन मंज़ूर करता है।",
        "Plate number" to "प्लेट नंबर",
        "Take plate photo" to "प्लेट की फ़ोटो लें",
        "Send plate for approval" to "मंज़ूरी के लिए प्लेट भेजें",
        "Waiting for admin" to "एडमिन का इंतज़ार",
        "Your plate photo is with the admin. This screen closes by itself after approval. You can leave it and come back." to "आपकी प्लेट की फ़ोटो एडमिन के पास है। मंज़ूरी के बाद यह स्क्रीन अपने-आप बंद हो जाएगी। आप बाद में आ सकते हैं।",
        "Could not load. Check internet." to "लोड नहीं हुआ। इंटरनेट देखें।",
        "Verified. You can go online now." to "वेरिफाई हो गया। अब आप ऑनलाइन हो सकते हैं।",
        "Verification needed before you can go online." to "ऑनलाइन होने से पहले वेरिफिकेशन ज़रूरी है।",
        "Camera permission is needed for this check." to "इस जाँच के लिए कैमरे की अनुमति चाहिए।",
        "Take a selfie first." to "पहले सेल्फ़ी लें।",
        "Checking your face..." to "आपका चेहरा जाँचा जा रहा है...",
        "Checking your selfie. The first time can take a minute." to "सेल्फ़ी जाँची जा रही है। पहली बार में एक मिनट लग सकता है।",
        "Your signup selfie was not found. Contact support." to "आपकी साइन अप की सेल्फ़ी नहीं मिली। सपोर्ट से बात करें।",
        "No face found in your signup selfie. Ask the admin to change it." to "साइन अप की सेल्फ़ी में चेहरा नहीं मिला। एडमिन से बदलवाएँ।",
        "Your face is not clear. Take the selfie again in good light." to "चेहरा साफ़ नहीं दिखा। अच्छी रोशनी में फिर सेल्फ़ी लें।",
        "The face check could not run. Check internet and try again." to "चेहरे की जाँच नहीं चल सकी। इंटरनेट देखें और फिर कोशिश करें।",
        "Selfie verified." to "सेल्फ़ी वेरिफाई हो गई।",
        "Selfie did not match. Try again." to "सेल्फ़ी मेल नहीं खाई। फिर कोशिश करें।",
        "Enter the plate number." to "प्लेट नंबर डालें।",
        "Take a photo of the plate first." to "पहले प्लेट की फ़ोटो लें।",
        "Sending..." to "भेजा जा रहा है...",
        "Sent. The admin will check it." to "भेज दिया। एडमिन जाँचेगा।",
    )

    /** Load the last chosen language once. Safe to call from anywhere. */
    @JvmStatic
    fun ensure(c: Context) {
        // The check-then-load uses a volatile flag and no lock. After the first load, each call
        // costs a single volatile read and touches neither the preference file nor the disk.
        if (!loaded) {
            // Reads key "lang" from the private "NativeLang" file, which is the same file and key
            // that set writes. The "en" default covers a missing key, and the elvis covers a null
            // coming back from the platform call. The stored string is used as it is: set only
            // ever writes "hi" or "en", and any other stored value behaves as English because tr
            // and isHindi compare only with "hi". Going through applicationContext gives the same
            // preferences whether the caller passes an activity, a service or the application.
            lang = c.applicationContext
                .getSharedPreferences("NativeLang", Context.MODE_PRIVATE)
                .getString("lang", "en") ?: "en"
            // This is set only after lang has been assigned. Because both fields are volatile, a
            // thread that sees loaded as true also sees the loaded lang and never the "en" default
            // it replaced.
            loaded = true
        }
    }

    /** Stores the chosen language ("hi", anything else means "en") so the
     *  whole native app reads from one place. */
    @JvmStatic
    fun set(c: Context, l: String) {
        // The match is exact and case-sensitive. set(c, "hi") stores "hi", while "HI", "hi-IN",
        // "en" or an empty string all store "en". Through this path lang therefore only ever holds
        // one of the two codes, and tr and isHindi read the result the same way.
        lang = if (l == "hi") "hi" else "en"
        // Marks loading as done, so a later ensure does not replace this choice with whatever the
        // preference file held before this call.
        loaded = true
        // Saves the normalised value, not the raw argument, under the key that ensure reads on the
        // next process start. apply() updates the in-memory preferences at once and writes to disk
        // in the background, so the call does not block the caller. It returns nothing, so a
        // failed disk write is not reported here.
        c.applicationContext.getSharedPreferences("NativeLang", Context.MODE_PRIVATE)
            .edit().putString("lang", lang).apply()
    }

    @JvmStatic
    fun isHindi(c: Context): Boolean {
        // Loads the saved choice first if nothing has loaded it yet. That way this answer matches
        // the stored preference even when isHindi is the first call made, and every later tr call
        // sees the same lang.
        ensure(c)
        // Returns true only for the exact code "hi". "en", or any other string assigned directly
        // to lang, gives false.
        return lang == "hi"
    }

    /** Translate English key to the active language; English keeps its text,
     *  and an unlisted phrase simply stays English. A leading non-letter
     *  prefix (an icon, bullet or symbol) is kept as-is and the rest of the
     *  string is looked up on its own. */
    @JvmStatic
    fun tr(s: String?): String {
        // A null input yields an empty string instead of null, so the result is always non-null.
        // An empty input needs no special case: it misses the table, the letter scan below finds
        // nothing, and "" is returned as it came in.
        if (s == null) return ""
        // Any language other than exactly "hi" returns the input untouched with no table lookup,
        // so English mode costs one comparison. In Hindi mode the exact lookup below uses the map
        // as mapOf built it, where a key listed twice keeps its later value. "Home" therefore
        // gives "घर" rather than "होम", "Notifications" gives "सूचनाएँ" rather than "नोटिफ़िकेशन",
        // and "Verification" gives the second of its two spellings.
        if (lang != "hi") return s
        // Exact match first.
        HI[s]?.let { return it }
        // Otherwise skip the leading non-letter characters and look up the rest.
        var cut = -1
        // Finds the index of the first letter, and cut stays -1 when the string has no letter at
        // all, such as "112" or "—". Char.isLetter follows Unicode categories, so Devanagari
        // characters count as letters. Digits, spaces, punctuation, bullets and emoji do not
        // count; an emoji's UTF-16 surrogate halves are not letters.
        for (i in s.indices) {
            // Only the leading run is skipped, because the scan stops at the first letter, and any
            // trailing symbols stay part of the label. "• Wallet" can therefore match through the
            // label "Wallet". "Wallet:" cannot match, because its label still ends in the colon
            // and no key has that form.
            if (s[i].isLetter()) {
                // break keeps the earliest letter, so the prefix is exactly the run of
                // non-letters. For example, in "• Wallet" the bullet is index 0, the space is
                // index 1 and "W" is index 2, so cut becomes 2.
                cut = i
                break
            }
        }
        // When cut is 0 the string already starts with a letter, and its exact lookup above has
        // failed, so splitting would only repeat that lookup. When cut is -1 there is no label to
        // look up. Both cases fall through to return s unchanged.
        if (cut > 0) {
            // The label runs from the first letter to the end of the string and keeps any inner
            // spaces, digits or symbols. For "• Wallet" it is "Wallet". For "10 km" cut is 3 and
            // the label is "km".
            val label = s.substring(cut)
            // This second lookup, on the stripped label, is again exact and case-sensitive. "•
            // wallet" finds nothing because the table holds "Wallet" with a capital letter.
            val hiLabel = HI[label]
            // Puts the original prefix back character for character in front of the Hindi label,
            // and the prefix itself is never translated. For example, "• Wallet" becomes "• " +
            // "वॉलेट" = "• वॉलेट", and "2 Trips" becomes "2 ट्रिप्स", with the digit kept as
            // written.
            if (hiLabel != null) return s.substring(0, cut) + hiLabel
        }
        // Reached when there is no exact match and one of three things holds: the string has no
        // letter, it starts with a letter, or its label is not a key. The English text is then
        // shown as given. For example, "10 km" comes back unchanged because "km" is not in the
        // table.
        return s
    }
}
