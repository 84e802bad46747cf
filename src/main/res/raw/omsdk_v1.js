// Stand-in for the Open Measurement SDK script that the app injects into ad web views: the real script
// is not served; this one defines the global the ad code looks for and does no measuring.
var OmidSessionClient = {};
