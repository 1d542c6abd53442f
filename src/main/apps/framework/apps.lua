-- Navigation between pages and apps, for every app: require "framework.apps"
local M = {}

local function switch()
    return sandbox:getGlobalSandbox().appSwitchService
end

-- Opens a page (nil: the app's start page) of an app (nil: the current app).
function M.push(appId, pageId, params)
    switch():push(appId, pageId, params)
end

-- Goes back one page, or, given an app, back to that app.
function M.pop(appId)
    if appId then
        switch():popApp(appId)
    else
        switch():pop()
    end
end

return M
