package nortaria.reactnativewss.wss
