{"isok":true,"data":{"version":"2"}}
